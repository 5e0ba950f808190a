/*
 * Exposes gx:Size to BajaScript through one shared type extension that returns script info for
 * Size.js in the gx build; the private constructor and static INSTANCE keep it a singleton.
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
 * BSizeTypeExt is the type extension for Size baja intents used in browser environment.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:Size" })
)
@NiagaraSingleton
public final class BSizeTypeExt extends BBajaScriptTypeExt implements BIOffline
{
  public static final BSizeTypeExt INSTANCE = new BSizeTypeExt();

  private BSizeTypeExt()
  {
  }
  
  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSizeTypeExt.class);
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JsInfo getTypeExtJs(Context cx)
  {
    // Returns the same JsInfo for any context, including null, since cx is never read.
    return jsInfo;
  }
  
  // Evaluated last among the statics, so referencing BGxJsBuild.TYPE here triggers that class's
  // own initialization.
  private static final JsInfo jsInfo = 
    JsInfo.make(
      BOrd.make("module://gx/rc/baja/Size.js"),
      BGxJsBuild.TYPE
    );   
}
