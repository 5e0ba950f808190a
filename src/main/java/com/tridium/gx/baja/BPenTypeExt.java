/*
 * Registers a single BajaScript type extension on gx:Pen that points the browser at the Pen.js
 * module within the gx script build.
 */
package com.tridium.gx.baja;

import com.tridium.gx.ux.BGxJsBuild;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;

/**
 * BPenTypeExt is the type extension for Pen baja Intent used in browser environment.
 *
 */
@SuppressWarnings({ "unused", "squid:MaximumInheritanceDepth" })
@NiagaraType(
  agent = @AgentOn(types = { "gx:Pen" })
)
@NiagaraSingleton
public final class BPenTypeExt extends BBajaScriptTypeExt implements BIOffline
{
  public static final BPenTypeExt INSTANCE = new BPenTypeExt();

  private BPenTypeExt()
  {
  }

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPenTypeExt.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public JsInfo getTypeExtJs(Context cx)
  {
    // The context is ignored, so every caller gets the same prebuilt JsInfo, and a change to the
    // script path affects all users at once.
    return jsInfo;
  }

  // Pairs the Pen.js ord with the gx build type declared in BGxJsBuild.
  private static final JsInfo jsInfo = 
    JsInfo.make(
      BOrd.make("module://gx/rc/baja/Pen.js"),
      BGxJsBuild.TYPE
    ); 
}
