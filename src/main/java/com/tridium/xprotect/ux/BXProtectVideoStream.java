/*
 * Supplies one shared web agent for both the xprotect and nmilestone camera types. Its only
 * behavior here is answering getJsInfo with a fixed JsInfo, which names the XProtectVideoStream.js
 * module and ties it to the BXProtectJsBuild type.
 */
package com.tridium.xprotect.ux;

import com.tridium.videoDriver.ux.BIVideoStream;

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
 * BXProtectVideoStream is the web framework agent responsible for defining the xprotect
 * specific behavior for a video stream.
 */
@NiagaraType(
  agent = @AgentOn(types = {"xprotect:XProtectCamera", "nmilestone:MilestoneCamera"})
)
@NiagaraSingleton
public class BXProtectVideoStream
  extends BSingleton
  implements BIVideoStream
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BXProtectVideoStream INSTANCE = new BXProtectVideoStream();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BXProtectVideoStream.class);

////////////////////////////////////////////////////////////////
// BIJsComponent
////////////////////////////////////////////////////////////////

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The context is ignored, so every caller gets the same JsInfo object whatever cx holds.
    return JS_INFO;
  }

  // Passing BXProtectJsBuild.TYPE places this script in the xprotect build, whose constructor
  // declares the video driver build as its dependency.
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://xprotect/rc/xprotect/XProtectVideoStream.js"),
    BXProtectJsBuild.TYPE);
}
