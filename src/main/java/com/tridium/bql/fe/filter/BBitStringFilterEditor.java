/*
 * Publishes BitStringFilterEditor.js through a singleton marked for the mini form factor. Its
 * JsInfo, built once, names that script and the web editors build as its dependency.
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

public class BBitStringFilterEditor extends BSingleton
    implements BIJavaScript, BIFormFactorMini
{
  public static final BBitStringFilterEditor INSTANCE = new BBitStringFilterEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBitStringFilterEditor.class);

  /**
   * cx plays no part; each call yields the shared JS_INFO built at class load.
   */
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/filter/BitStringFilterEditor.js"),
      BWebEditorsJsBuild.TYPE);
}
