/*
 * Wraps a value from the netscape JSObject bridge to JavaScript behind IJs, offering typed reads,
 * member and slot access, calls and member writes. Every value read back passes through make, so
 * results are wrapped again with the same browser. Objects handed to JavaScript through call or
 * setMember first go to the browser's registerObject when a browser is present.
 */
package com.tridium.workbench.web.browser.fx;

import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.IJs;

import javax.baja.nre.util.Array;

import netscape.javascript.JSObject;

public final class JsNetscape implements IJs {


///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  private JsNetscape(Object o, BWebBrowser browser)
  {
    this.o = o;
    this.browser = browser;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Api
  ///////////////////////////////////////////////////////////////////////////

  public static IJs make(Object o, BWebBrowser browser)
  {
    // An existing IJs is returned as is rather than wrapped twice.
    if (o instanceof IJs) return (IJs)o;
    // Only values the JavaScript bridge yields are accepted; null is wrapped so isNull reports it.
    if (o == null ||
        o instanceof Boolean ||
        o instanceof Number ||
        o instanceof String ||
        o instanceof netscape.javascript.JSObject)
      return new JsNetscape(o, browser);
    else
      throw new IllegalArgumentException("Cannot create argument from: " + o);
  }

  public IJs[] toArray()
  {
    // Non-objects, including null, yield the shared empty array; otherwise the JavaScript length
    // property sets the count, so length 3 gives get(0), get(1) and get(2).
    if (!isObject()) return emptyArray;

    Array<IJs> a = null;
    int length = get("length").toInt();
    for (int i=0; i<length; i++)
    {
      // Allocated lazily, so a zero length returns emptyArray without building an Array.
      if (a == null) a = new Array<IJs>(IJs.class);
      a.add(get(i));
    }
    return a == null ? emptyArray : a.trim();
  }

  public final IJs get(String name)
  {
    // toJsObject casts without checking, so callers should confirm isObject first; a wrapped
    // number fails with ClassCastException.
    return make(toJsObject().getMember(name), browser);
  }

  public final IJs get(int i)
  {
    return make(toJsObject().getSlot(i), browser);
  }

  public final IJs call(String name, Object ... args)
  {
    // Each argument is registered with the browser before JavaScript receives it.
    for (Object arg : args) register(arg);
    return make(toJsObject().call(name, args), browser);
  }

  public boolean isNumber()
  {
    return !isNull() && o instanceof Number;
  }

  public int toInt()
  {
    if (isNull()) return 0;
    if (o instanceof Number) return ((Number)o).intValue();
    // Other values are parsed from their text, so the string "42" gives 42 and non-numeric text
    // throws NumberFormatException; a Double 3.9 above truncates to 3.
    return Integer.parseInt(o.toString());
  }

  public double toDouble()
  {
    if (isNull()) return 0.0;
    if (o instanceof Number) return ((Number)o).doubleValue();
    return Double.parseDouble(o.toString());
  }

  public boolean isBoolean()
  {
    return !isNull() && o instanceof Boolean;
  }

  public boolean toBool()
  {
    if (isNull()) return false;
    if (o instanceof Boolean) return (Boolean)o;
    // Non-Boolean values are parsed ignoring case, so "TRUE" gives true and any other text gives
    // false.
    return Boolean.parseBoolean(o.toString());
  }

  public String toString()
  {
    return isNull() ? "null" : o.toString();
  }

  public boolean isNull()
  {
    return o == null;
  }

  public void setMember(String name, Object member)
  {
    // Unlike the typed set overloads, this path registers the member with the browser first.
    toJsObject().setMember(name, register(member));
  }

  public void set(String name, boolean b)
  {
    toJsObject().setMember(name, b);
  }

  public void set(String name, String s)
  {
    toJsObject().setMember(name, s);
  }

  public void set(String name, int i)
  {
    toJsObject().setMember(name, i);
  }

  public void set(String name, double d)
  {
    toJsObject().setMember(name, d);
  }

  public boolean isObject()
  {
    return !isNull() && o instanceof netscape.javascript.JSObject;
  }

  public Object getInner()
  {
    return o;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Utils
  ///////////////////////////////////////////////////////////////////////////

  private JSObject toJsObject()
  {
    return (JSObject)o;
  }

  private Object register(Object o)
  {
    // A null browser skips registration; returning the argument lets callers use this inline.
    if (browser != null) browser.registerObject(o);
    return o;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private Object o;
  /**
   * May be null, which turns off registration; it is still passed on to every wrapped result.
   */
  private BWebBrowser browser;

}
