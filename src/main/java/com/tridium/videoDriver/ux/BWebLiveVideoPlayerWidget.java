/*
 * Registers the live video player widget as the browser view for videoDriver:VideoPlayer. The
 * singleton's getJsInfo always returns the same JsInfo, naming the widget script and the
 * videoDriver build.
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

@NiagaraType(agent = @AgentOn(types = {"videoDriver:VideoPlayer"}))
@NiagaraSingleton
public class BWebLiveVideoPlayerWidget
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{
  public static final BWebLiveVideoPlayerWidget INSTANCE = new BWebLiveVideoPlayerWidget();

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BWebLiveVideoPlayerWidget.class);

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  // Shared across calls because neither the script path nor the build depends on the Context
  // passed in.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://videoDriver/rc/widget/LiveVideoPlayerWidget.js"), BVideoDriverJsBuild.TYPE);
}
