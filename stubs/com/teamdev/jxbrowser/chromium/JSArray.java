// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): an array of the page.
package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.List;

public class JSArray extends JSObject
{
  public JSArray(Object... items) { for (Object o : items) this.items.add(create(o)); }

  @Override public boolean isArray() { return true; }

  public int length() { return items.size(); }
  public JSValue get(int i) { return i >= 0 && i < items.size() ? items.get(i) : createUndefined(); }

  private final List<JSValue> items = new ArrayList<>();
}
