/*
 * Provides the live video browser view for the LiveVideo, IVideoCamera and nvideo VideoCamera
 * types. It is marked offline and web-only, and its getJsInfo returns one shared JsInfo for the
 * LiveVideo.js module in the videoDriver build.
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
import javax.baja.web.BIOffline;
import javax.baja.web.BIWebOnly;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * nvideo:VideoCamera and videoDriver:IVideoCamera are also agent types of BWebVideoPlayback, so a
 * camera gets both a live view and a playback view.
 */
@NiagaraType(agent = @AgentOn(types = {"videoDriver:LiveVideo", "videoDriver:IVideoCamera", "nvideo:VideoCamera"}))
@NiagaraSingleton
public class BWebLiveVideo
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax, BIOffline, BIWebOnly
{

  public static final BWebLiveVideo INSTANCE = new BWebLiveVideo();

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BWebLiveVideo.class);

  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://videoDriver/rc/live/LiveVideo.js"), BVideoDriverJsBuild.TYPE);
}
