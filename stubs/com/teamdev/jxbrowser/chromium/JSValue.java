// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a value of the page (the stand-in runs no scripts: values are those Java puts in).
package com.teamdev.jxbrowser.chromium;

public class JSValue
{
  JSValue(Object value) { this.value = value; }

  public static JSValue createUndefined() { return UNDEFINED; }
  public static JSValue createNull() { return NULL; }

  /** The page value of a Java value: a value, a Java function, text, a number, a boolean or null. */
  public static JSValue create(Object o)
  {
    if (o instanceof JSValue) return (JSValue)o;
    if (o instanceof JSFunctionCallback) return new JSFunction((JSFunctionCallback)o);
    if (o == null) return NULL;
    if (o instanceof String) return new JSString((String)o);
    if (o instanceof Number) return new JSValue(((Number)o).doubleValue());   // a page's numbers are doubles
    return new JSValue(o);
  }

  public boolean isUndefined() { return this == UNDEFINED; }
  public boolean isNull() { return this == NULL; }
  public boolean isBoolean() { return value instanceof Boolean; }
  public boolean isNumber() { return value instanceof Number; }
  public boolean isString() { return value instanceof String; }
  public boolean isObject() { return false; }
  public boolean isFunction() { return false; }
  public boolean isArray() { return false; }
  /** A Java object handed to the page. */
  public boolean isJavaObject() { return !isUndefined() && !isNull() && !isBoolean() && !isNumber() && !isString() && !isObject(); }

  public boolean getBooleanValue() { return isBoolean() && (Boolean)value; }
  public double getNumberValue() { return isNumber() ? ((Number)value).doubleValue() : Double.NaN; }
  public String getStringValue() { return isString() ? (String)value : null; }
  public Object asJavaObject() { return value; }

  public JSString asString() { return this instanceof JSString ? (JSString)this : new JSString(String.valueOf(value)); }
  public JSObject asObject() { if (isObject()) return (JSObject)this; throw new IllegalStateException(this + " is no object"); }
  public JSFunction asFunction() { if (isFunction()) return (JSFunction)this; throw new IllegalStateException(this + " is no function"); }
  public JSArray asArray() { if (isArray()) return (JSArray)this; throw new IllegalStateException(this + " is no array"); }

  /** The value as Java takes it in a callback: text, a number, a boolean, null, or the object itself. */
  Object toJava() { return isUndefined() || isNull() ? null : isObject() ? this : value; }

  @Override
  public String toString() { return isUndefined() ? "undefined" : isNull() ? "null" : String.valueOf(value); }

  private static final JSValue UNDEFINED = new JSValue(null);
  private static final JSValue NULL = new JSValue(null);
  final Object value;
}
