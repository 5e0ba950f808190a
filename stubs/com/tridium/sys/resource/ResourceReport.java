// Stand-in for the framework's resource manager (com.tridium.sys.resource): a report of resource
// figures (name = value) and free text lines.
package com.tridium.sys.resource;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceReport
{
  public void put(String name, Object value) { values.put(name, value); }
  /** A count of resource units as text, grouped by thousands. */
  public static String rustr(int units) { return String.format("%,d", units); }
  public Object get(String name) { return values.get(name); }
  public void println(String line) { text.append(line).append('\n'); }
  public Map<String, Object> getValues() { return values; }
  public String getText() { return text.toString(); }

  private final Map<String, Object> values = new LinkedHashMap<>();
  private final StringBuilder text = new StringBuilder();
}
