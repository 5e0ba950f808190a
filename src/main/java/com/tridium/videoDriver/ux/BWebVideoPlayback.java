/*
 * Provides the playback view in the browser for camera, playback and playback chooser types. It
 * carries the same BIOffline and BIWebOnly markers as BWebLiveVideo and returns a single fixed
 * JsInfo for WebVideoPlayback.js in the videoDriver build.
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
 * Of these four agent types, the two camera types are shared with BWebLiveVideo, so both views are
 * offered for a camera.
 */
@NiagaraType(agent = @AgentOn(types = {"nvideo:VideoCamera", "videoDriver:IVideoCamera", "videoDriver:VideoPlayback", "videoDriver:VideoPlaybackChooser"}))
@NiagaraSingleton
public class BWebVideoPlayback
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax, BIOffline, BIWebOnly
{
  public static final BWebVideoPlayback INSTANCE = new BWebVideoPlayback();

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWebVideoPlayback.class);

  @Override
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://videoDriver/rc/fe/playback/WebVideoPlayback.js"), BVideoDriverJsBuild.TYPE);
}
