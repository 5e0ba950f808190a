// Stand-in for the framework's JSON package (com.tridium.json): helpers over JSON values.
package com.tridium.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JSONUtil
{
  private JSONUtil() {}

  /** The array's elements, in order, as an unmodifiable list of the type the caller expects. */
  @SuppressWarnings("unchecked")
  public static <T> List<T> toUnmodifiableList(org.json.JSONArray array)
  {
    List<T> list = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) list.add((T)array.get(i));
    return Collections.unmodifiableList(list);
  }
}
