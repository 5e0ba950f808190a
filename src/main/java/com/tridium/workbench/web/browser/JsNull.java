/*
 * Null-object form of IJs: every getter returns null, zero, false or an empty array, and every
 * setter ignores its input. The shared INSTANCE can therefore stand in for a missing value, and
 * isNull lets callers tell it apart.
 */
package com.tridium.workbench.web.browser;

public final class JsNull
  implements IJs
{
  public IJs[] toArray() { return emptyArray; }
  public IJs get(String nm) { return null; }
  public IJs get(int i) { return null; }
  public IJs call(String nm, Object... args) { return null; }
  public boolean isNumber() { return false; }
  public int toInt() { return 0; }
  public double toDouble() { return 0; }
  public boolean isBoolean() { return false; }
  public boolean toBool() { return false; }
  /**
   * Reports true since this stands for null, so callers can detect it with isNull.
   */
  public boolean isNull() { return true; }
  @Override
  public void setMember(String name, Object value) { }
  @Override
  public void set(String name, boolean value) {}
  @Override
  public void set(String name, String value) {}
  @Override
  public void set(String name, int value) {}
  @Override
  public void set(String name, double value) {}
  @Override
  public boolean isObject() { return false; }

  /**
   * Holds no state, so one shared instance serves every caller.
   */
  public static final IJs INSTANCE = new JsNull();
}
