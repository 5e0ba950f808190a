/*
 * Supplies the browser-side script for the control:ManualTriggerMode type, as an agent on that
 * type. It does this by handing back one fixed JsInfo for a single module. That JsInfo is tied to
 * BControlJsBuild.TYPE, so the control build must be available when the extension is used.
 */
package com.tridium.control.ux.baja;

import com.tridium.control.ux.BControlJsBuild;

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
 * Client UX extensions for BManualTriggerMode.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = "control:ManualTriggerMode")
)
@NiagaraSingleton
public final class BManualTriggerModeTypeExt
  extends BBajaScriptTypeExt
  implements BIOffline
{
  
  /**
   * Private, so code elsewhere reaches the extension through INSTANCE.
   */
  private BManualTriggerModeTypeExt()
  {
  }

  @Override
  public JsInfo getTypeExtJs(Context cx)
  {
    // The context is not consulted, and every call returns the same JsInfo object.
    return jsInfo;
  }

  //region Fields
  
  /**
   * Singleton instance
   */
  public static final BManualTriggerModeTypeExt INSTANCE = new BManualTriggerModeTypeExt();
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BManualTriggerModeTypeExt.class);
  
  /**
   * Built once during class initialization; reading BControlJsBuild.TYPE here also initializes
   * that build class.
   */
  private final static JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://control/rc/baja/ManualTriggerMode.js"), 
        BControlJsBuild.TYPE);
    
  //endregion Fields
}
