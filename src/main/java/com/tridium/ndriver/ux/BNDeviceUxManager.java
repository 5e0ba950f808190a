package com.tridium.ndriver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BNDeviceUxManager defines the agent for the 'ndriver:NNetwork' and
 * 'ndriver:NDeviceFolder' types in the web context.
 */
@NiagaraSingleton
@NiagaraType(agent = @AgentOn(types = {"ndriver:NNetwork", "ndriver:NDeviceFolder"}))
@SuppressWarnings("squid:S1610") // classes extending BSingleton need to be concrete
public class BNDeviceUxManager
    extends BSingleton
    implements BIJavaScript, BIFormFactorMax
{
  /**
   * Return {@link #TYPE}.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final BNDeviceUxManager INSTANCE = new BNDeviceUxManager();

  public static final Type TYPE = Sys.loadType(BNDeviceUxManager.class);

  /**
   * Get the JsInfo for this object.  By default
   * the info is the {@link #JS_INFO} static instance.
   */
  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  /////////////////////////////////////////////////////////////////
  // IJavaScript
  /////////////////////////////////////////////////////////////////

  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://ndriver/rc/NDeviceManager.js"), BNDriverJsBuild.TYPE);
}
