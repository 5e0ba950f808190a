/*
 * Declares the web history table view, registered as an agent on three types: history:IHistory,
 * history:HistoryExt and history:HistoryTable. It loads WebHistoryTable.js from the history
 * JavaScript build. It is a full-size, BIFormFactorMax view and does not implement BIOffline.
 * getJsInfo returns one static JsInfo for every context.
 */
package com.tridium.history.ux.fe;

import com.tridium.history.ux.BHistoryJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType(
    agent = @AgentOn(
        types = { "history:IHistory", "history:HistoryExt", "history:HistoryTable" }))
@NiagaraSingleton()
public class BWebHistoryTable extends BSingleton
    implements BIJavaScript, BIFormFactorMax
{
  public static final BWebHistoryTable INSTANCE = new BWebHistoryTable();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebHistoryTable.class);

  @Override
  public JsInfo getJsInfo(Context context) {
    return jsInfo;
  }

  // Initialised at class load. The history build type places the module in that bundle.
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/fe/WebHistoryTable.js"), BHistoryJsBuild.TYPE);
}
