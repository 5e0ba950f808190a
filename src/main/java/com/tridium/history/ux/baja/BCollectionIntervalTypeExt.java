/*
 * Declares a singleton BajaScript type extension registered through its agent annotation on
 * history:CollectionInterval. It directs clients to CollectionInterval.js in the history
 * JavaScript build. The constructor is private, so INSTANCE is the only object. getTypeExtJs
 * returns the same static JsInfo for every context. The class implements BIOffline, as the other
 * type extensions here do.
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
        types = { "history:CollectionInterval"}))
@NiagaraSingleton()
public final class BCollectionIntervalTypeExt extends BBajaScriptTypeExt
    implements BIOffline
{
  public static final BCollectionIntervalTypeExt INSTANCE = new BCollectionIntervalTypeExt();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionIntervalTypeExt.class);

  private BCollectionIntervalTypeExt() { }

  @Override
  public JsInfo getTypeExtJs(Context context) {
    return jsInfo;
  }

  // Resolved once when the class loads. The history build type ties the module to that bundle and
  // its dependencies.
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/baja/CollectionInterval.js"), BHistoryJsBuild.TYPE);
}
