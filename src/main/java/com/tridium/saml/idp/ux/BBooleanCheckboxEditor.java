/*
 * Exposes one shared editor whose behavior in the browser comes from a JavaScript module in the
 * saml module. getJsInfo ignores the context and returns a single JsInfo, built once at class
 * load, that ties the BooleanCheckboxEditor script to the BSamlJsBuild bundle. The mini form
 * factor and offline interfaces add no methods here.
 */
package com.tridium.saml.idp.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BooleanCheckboxEditor Editor
 *   renders as checkbox-type input
 */

public class BBooleanCheckboxEditor extends BSingleton implements BIJavaScript, BIFormFactorMini, BIOffline
{
  //region Singleton Initialization
  public static final BBooleanCheckboxEditor INSTANCE = new BBooleanCheckboxEditor();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanCheckboxEditor.class);
  //endregion
  
  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }
  
  /**
   * Create the {@link JsInfo} for the editor.
   */
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://saml/rc/fe/BooleanCheckboxEditor.js"), BSamlJsBuild.TYPE);
  
}
