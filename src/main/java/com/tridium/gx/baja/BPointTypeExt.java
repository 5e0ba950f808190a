/*
 * Provides the lone BajaScript type extension agent for gx:Point, whose only job is to return
 * script info naming Point.js within the gx build.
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
 * BPointTypeExt is the type extension for Points used in browser environment.
 *
 */

@SuppressWarnings({ "unused", "squid:MaximumInheritanceDepth"})
@NiagaraType(
  agent = @AgentOn(types = { "gx:Point" })
)
@NiagaraSingleton
public final class BPointTypeExt extends BBajaScriptTypeExt implements BIOffline
{
  // The private constructor keeps INSTANCE the only instance, matching the singleton annotation.
  public static final BPointTypeExt INSTANCE = new BPointTypeExt();

  private BPointTypeExt()
  {
  }

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  // Assigned after INSTANCE, so getType would return null if it were called during construction;
  // nothing here does so.
  public static final Type TYPE = Sys.loadType(BPointTypeExt.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public JsInfo getTypeExtJs(Context cx)
  {
    return jsInfo;
  }
  
  private static final JsInfo jsInfo = 
    JsInfo.make(
      BOrd.make("module://gx/rc/baja/Point.js"),
      BGxJsBuild.TYPE
    );   
}
