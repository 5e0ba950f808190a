/*
 * Declares a singleton BajaScript type extension, attached as an agent to history:HistoryId. It
 * maps that type to HistoryId.js in the history JavaScript build. A private constructor leaves
 * INSTANCE as the only object. getTypeExtJs never consults its context and always returns the
 * JsInfo built at class load.
 */
package com.tridium.history.ux.baja;

import com.tridium.history.ux.BHistoryJsBuild;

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

@NiagaraType(
    agent = @AgentOn(
        types = { "history:HistoryId"}))
@NiagaraSingleton()
public final class BHistoryIdTypeExt extends BBajaScriptTypeExt
    implements BIOffline
{
  public static final BHistoryIdTypeExt INSTANCE = new BHistoryIdTypeExt();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryIdTypeExt.class);

  private BHistoryIdTypeExt() { }

  @Override
  public JsInfo getTypeExtJs(Context context) {
    return jsInfo;
  }

  // A single shared value. The build type says which bundle holds the module.
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/baja/HistoryId.js"), BHistoryJsBuild.TYPE);
}
