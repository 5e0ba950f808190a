/*
 * Binds a JavaScript control panel view to the videoDriver:VideoPtzCtrlPanel type. The @AgentOn
 * annotation registers this singleton as an agent on that type, and getJsInfo points the browser
 * at the panel script.
 */
package com.tridium.videoDriver.ux;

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

@NiagaraType(agent = @AgentOn(types = {"videoDriver:VideoPtzCtrlPanel"}))
@NiagaraSingleton
public class BControlPanelWidget extends BSingleton implements BIJavaScript, BIFormFactorMax {

  public static final BControlPanelWidget INSTANCE = new BControlPanelWidget();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BControlPanelWidget.class);

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  // Built once and returned for every context. The second argument names the JsBuild that packages
  // the module.
  private static final JsInfo JS_INFO =
          JsInfo.make(BOrd.make("module://videoDriver/rc/widget/ControlPanelWidget.js"), BVideoDriverJsBuild.TYPE);
}
