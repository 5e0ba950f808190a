// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): an object of the page: named properties.
package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSObject extends JSValue
{
  public JSObject() { super(null); }

  @Override public boolean isObject() { return true; }

  /** The property, undefined when the object has none of the name. */
  public synchronized JSValue getProperty(String name)
  {
    JSValue v = properties.get(name);
    return v == null ? createUndefined() : v;
  }

  /** Set the property to the value (a Java function, text, number, boolean, page value or Java object). */
  public synchronized boolean setProperty(String name, Object value)
  {
    properties.put(name, create(value));
    return true;
  }

  public synchronized boolean removeProperty(String name) { return properties.remove(name) != null; }

  public synchronized List<String> getPropertyNames() { return new ArrayList<>(properties.keySet()); }

  @Override
  public String toString() { return "[object Object]"; }

  private final Map<String, JSValue> properties = new LinkedHashMap<>();
}
