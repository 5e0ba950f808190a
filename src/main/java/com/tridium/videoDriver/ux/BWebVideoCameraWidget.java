/*
 * Supplies the browser view for videoDriver:VideoCameraWidget by pointing at the camera widget
 * script in the videoDriver build. The singleton's agent registration and its getJsInfo result are
 * both fixed.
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

@NiagaraType(agent = @AgentOn(types = {"videoDriver:VideoCameraWidget"}))
@NiagaraSingleton
public class BWebVideoCameraWidget
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{
  // The one instance that @NiagaraSingleton refers to; the class holds no other state.
  public static final BWebVideoCameraWidget INSTANCE = new BWebVideoCameraWidget();

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BWebVideoCameraWidget.class);

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://videoDriver/rc/widget/CameraWidget.js"), BVideoDriverJsBuild.TYPE);
}
