/*
 * Wraps a value from the Chromium engine's page behind the IJs interface. make is the only way to
 * build one, and it turns null or undefined into JsNull, so every JxJs holds a real value.
 * Navigation through get, toArray and call wraps each result with make. call passes wrapped
 * arguments back to the engine unwrapped. The conversions fall back to parsing the toString text.
 */
package com.tridium.jx.browser;

import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.tridium.workbench.web.browser.IJs;
import com.tridium.workbench.web.browser.JsNull;

/**
 * JxJs is an IJs over a value of the Chromium engine's page.  Undefined and
 * null values are JsNull.
 */
final class JxJs
  implements IJs
{
  private JxJs(JSValue v)
  {
    this.v = v;
  }

  static IJs make(JSValue v)
  {
    if (v == null || v.isUndefined() || v.isNull()) return JsNull.INSTANCE;
    return new JxJs(v);
  }

  public IJs[] toArray()
  {
    // A non-array gives an empty array rather than failing.
    if (!v.isArray()) return emptyArray;
    JSArray a = v.asArray();
    IJs[] items = new IJs[a.length()];
    for (int i = 0; i < items.length; i++) items[i] = make(a.get(i));
    return items;
  }

  public IJs get(String name)
  {
    return v.isObject() ? make(v.asObject().getProperty(name)) : JsNull.INSTANCE;
  }

  public IJs get(int i)
  {
    return v.isArray() ? make(v.asArray().get(i)) : JsNull.INSTANCE;
  }

  public IJs call(String name, Object... args)
  {
    JSValue f = v.isObject() ? v.asObject().getProperty(name) : null;
    if (f == null || !f.isFunction()) throw new IllegalStateException("Not a function: " + name);
    Object[] jsArgs = new Object[args.length];
    // A JxJs argument is sent as its engine value, and any other object goes to the engine
    // unchanged.
    for (int i = 0; i < args.length; i++) jsArgs[i] = args[i] instanceof JxJs ? ((JxJs)args[i]).v : args[i];
    return make(f.asFunction().invoke(v.asObject(), jsArgs));
  }

  public boolean isNumber() { return v.isNumber(); }
  /**
   * A non-number is parsed from its text, so the string "42" gives 42 and non-numeric text throws
   * NumberFormatException.
   */
  public int toInt() { return v.isNumber() ? (int)v.getNumberValue() : Integer.parseInt(toString()); }
  public double toDouble() { return v.isNumber() ? v.getNumberValue() : Double.parseDouble(toString()); }
  public boolean isBoolean() { return v.isBoolean(); }
  public boolean toBool() { return v.isBoolean() ? v.getBooleanValue() : Boolean.parseBoolean(toString()); }
  /**
   * Always false, since make never wraps null or undefined.
   */
  public boolean isNull() { return false; }
  public boolean isObject() { return v.isObject(); }

  @Override
  public void setMember(String name, Object value) { v.asObject().setProperty(name, value); }
  public void set(String name, boolean value) { v.asObject().setProperty(name, value); }
  public void set(String name, String value) { v.asObject().setProperty(name, value); }
  public void set(String name, int value) { v.asObject().setProperty(name, value); }
  public void set(String name, double value) { v.asObject().setProperty(name, value); }

  public String toString()
  {
    if (v.isString()) return v.getStringValue();
    // A whole number prints without a fraction, so 3.0 gives "3", while 2.5 falls through to the
    // engine's own text.
    if (v.isNumber() && v.getNumberValue() == Math.rint(v.getNumberValue())) return Long.toString((long)v.getNumberValue());
    return v.toString();
  }

  private final JSValue v;
}
