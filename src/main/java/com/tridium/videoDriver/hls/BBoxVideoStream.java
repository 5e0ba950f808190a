/*
 * Registers a singleton agent on videoDriver:IBoxVideoStream types that tells the web client which
 * JavaScript module plays a live stream. getJsInfo ignores its context and returns one shared
 * JsInfo that points at the HLS video stream module inside the videoDriver JS build. Every stream
 * instance therefore gets the same player.
 */
package com.tridium.videoDriver.hls;

import com.tridium.videoDriver.ux.BIVideoStream;
import com.tridium.videoDriver.ux.BVideoDriverJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * BBoxVideoStream implements the {@link BIVideoStream} interface to provide the web client
 * a live video stream player.
 */
@NiagaraType(
  agent = @AgentOn(
    types = "videoDriver:IBoxVideoStream"
  )
)
@NiagaraSingleton
public class BBoxVideoStream
  extends BSingleton
  implements BIVideoStream
{
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final BBoxVideoStream INSTANCE = new BBoxVideoStream();

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxVideoStream.class);

  //////////////////////////////////////////////////////////////
  // BIVideoStream implementation
  //////////////////////////////////////////////////////////////

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is never consulted, and the same static JsInfo goes to every caller, so changing
    // the player means changing the module ord below.
    return JS_INFO;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final JsInfo JS_INFO =
    JsInfo.make(BOrd.make("module://videoDriver/rc/hls/HLSVideoStream.js"), BVideoDriverJsBuild.TYPE);
}
