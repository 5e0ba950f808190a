/*
 * Supplies the BajaScript type extension for the gx:Insets type as one shared instance, handing
 * the browser the Insets.js module from the gx build. Static fields initialize in order: first the
 * instance, then its Type, then the script info, which also forces BGxJsBuild to load.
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
 * BInsetsTypeExt is the type extension for Insets baja intents used in browser environment.
 *
 */
@SuppressWarnings({ "unused", "squid:MaximumInheritanceDepth" })
@NiagaraType(
  agent = @AgentOn(types = { "gx:Insets" })
)
@NiagaraSingleton
public final class BInsetsTypeExt extends BBajaScriptTypeExt implements BIOffline
{
  // Built before TYPE and jsInfo are assigned, which does no harm because the empty constructor
  // reads neither.
  public static final BInsetsTypeExt INSTANCE = new BInsetsTypeExt();

  private BInsetsTypeExt()
  {
  }

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BInsetsTypeExt.class);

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
      BOrd.make("module://gx/rc/baja/Insets.js"),
      BGxJsBuild.TYPE
    );   
}
