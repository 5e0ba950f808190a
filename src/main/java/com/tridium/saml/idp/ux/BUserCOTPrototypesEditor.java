/*
 * Registers the user circle-of-trust prototypes editor as a singleton whose editing happens in a
 * browser script, returned through a JsInfo built once at class load. It declares both the mini
 * and compact form factors plus offline support. Its script lives under rc/util rather than rc/fe,
 * unlike the other editors tied to the same saml build.
 */
package com.tridium.saml.idp.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * UserCOTPrototypesEditor
 */

@NiagaraType
@NiagaraSingleton
public class BUserCOTPrototypesEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIFormFactorCompact, BIOffline
{

//region Singleton Initialization
  public static final BUserCOTPrototypesEditor INSTANCE = new BUserCOTPrototypesEditor();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserCOTPrototypesEditor.class);
  //endregion

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }
  
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://saml/rc/util/UserCOTPrototypesEditor.js"), 
                                                    BSamlJsBuild.TYPE);

}
