/*
 * Exposes DynamicTimeRangeEditor.js as a singleton JavaScript editor of the mini form factor.
 * getJsInfo hands out one fixed JsInfo that ties the script to the web editors build.
 */
package com.tridium.bql.fe;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BDynamicTimeRangeEditor extends BSingleton
  implements BIJavaScript, BIFormFactorMini
{
  public static final BDynamicTimeRangeEditor INSTANCE = new BDynamicTimeRangeEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeEditor.class);

  /**
   * Ignores cx, so every context receives the same script and dependency.
   */
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/DynamicTimeRangeEditor.js"),
      BWebEditorsJsBuild.TYPE);
}
