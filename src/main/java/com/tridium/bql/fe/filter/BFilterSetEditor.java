/*
 * Publishes FilterSetEditor.js through a singleton mini form factor JavaScript editor. One JsInfo,
 * built at class load, pairs the script with the web editors build.
 */
package com.tridium.bql.fe.filter;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BFilterSetEditor extends BSingleton
    implements BIJavaScript, BIFormFactorMini
{
  public static final BFilterSetEditor INSTANCE = new BFilterSetEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterSetEditor.class);

  /**
   * The argument is ignored; all calls return the shared JS_INFO.
   */
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/filter/FilterSetEditor.js"),
      BWebEditorsJsBuild.TYPE);
}
