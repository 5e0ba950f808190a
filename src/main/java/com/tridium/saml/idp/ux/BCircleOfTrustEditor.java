/*
 * Supplies the circle-of-trust editor as a singleton that resolves to a JavaScript module. Its
 * only behavior is returning a prebuilt JsInfo linked to the BSamlJsBuild bundle.
 */
package com.tridium.saml.idp.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BCircleOfTrustEditor Editor 
 */
 
public final  class BCircleOfTrustEditor extends BSingleton implements BIJavaScript,BIFormFactorMax
{
  //region Singleton Initialization
  private BCircleOfTrustEditor() {}

  /**
   * Because the constructor is private, this field holds the only instance.
   */
  public static final BCircleOfTrustEditor INSTANCE = new BCircleOfTrustEditor();

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BCircleOfTrustEditor.class);
  //endregion
  
  @Override
  public JsInfo getJsInfo(Context cx) 
  { 
      return jsInfo; 
  }
  
  /**
   * Create the {@link JsInfo} for the editor.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://saml/rc/fe/CircleOfTrustEditor.js"), BSamlJsBuild.TYPE);
 
  
}
