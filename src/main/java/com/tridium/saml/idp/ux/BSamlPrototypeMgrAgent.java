/*
 * Attaches a JavaScript manager view to SamlCOTPrototypesMixIn. The AgentOn annotation registers
 * this singleton as an agent on that type, and getJsInfo points the browser at the prototype
 * manager script inside the saml build. Nothing changes after class load, and each call only
 * returns the cached JsInfo without reading the context.
 */
package com.tridium.saml.idp.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.mgr.BIJavaScriptMgrAgent;

/**
 * BSamlPrototypeMgrAgent Manager Agent for SamlCOTPrototypesMixIn
 */

@NiagaraType(
  agent = @AgentOn(
    types = "saml:SamlCOTPrototypesMixIn"
  )
)
@NiagaraSingleton
public class BSamlPrototypeMgrAgent
  extends BSingleton
  implements BIJavaScriptMgrAgent, BIOffline
{

  //region Singleton Initialization
  public static final BSamlPrototypeMgrAgent INSTANCE = new BSamlPrototypeMgrAgent();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSamlPrototypeMgrAgent.class);
  //endregion

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }
  
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://saml/rc/fe/samlPrototypeMgrAgent.js"), BSamlJsBuild.TYPE);
}
