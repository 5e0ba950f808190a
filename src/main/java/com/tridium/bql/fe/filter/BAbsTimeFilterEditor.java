/*
 * Serves AbsTimeFilterEditor.js as a singleton mini form factor JavaScript editor, with one static
 * JsInfo pairing that script with the web editors build.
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

public class BAbsTimeFilterEditor extends BSingleton
    implements BIJavaScript, BIFormFactorMini
{
  public static final BAbsTimeFilterEditor INSTANCE = new BAbsTimeFilterEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFilterEditor.class);

  /**
   * Context-independent: the identical JsInfo comes back whatever cx holds, including null.
   */
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/filter/AbsTimeFilterEditor.js"),
      BWebEditorsJsBuild.TYPE);
}
