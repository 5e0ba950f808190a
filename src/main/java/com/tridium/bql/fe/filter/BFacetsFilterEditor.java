/*
 * Serves FacetsFilterEditor.js via a singleton mini form factor JavaScript editor. The static
 * JsInfo names that script and makes the web editors build its dependency.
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

public class BFacetsFilterEditor extends BSingleton
    implements BIJavaScript, BIFormFactorMini
{
  public static final BFacetsFilterEditor INSTANCE = new BFacetsFilterEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacetsFilterEditor.class);

  /**
   * Independent of cx; each call yields the one JS_INFO object.
   */
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/filter/FacetsFilterEditor.js"),
      BWebEditorsJsBuild.TYPE);
}
