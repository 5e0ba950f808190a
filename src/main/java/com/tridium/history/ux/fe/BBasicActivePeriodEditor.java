/*
 * Declares a singleton field editor, registered as an agent on history:BasicActivePeriod. It
 * points the browser at BasicActivePeriodEditor.js in the history JavaScript build. It implements
 * BIFormFactorMini, a compact form factor that sets it apart from the full-size views, and it also
 * implements BIOffline. getJsInfo ignores the context and returns a JsInfo built once.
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
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraSingleton
@NiagaraType(
    agent = @AgentOn(
        types = { "history:BasicActivePeriod" }))
public final class BBasicActivePeriodEditor
    extends BSingleton implements BIJavaScript, BIFormFactorMini, BIOffline
{
  public static final BBasicActivePeriodEditor INSTANCE = new BBasicActivePeriodEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicActivePeriodEditor.class);

  private BBasicActivePeriodEditor() { }

  @Override
  public JsInfo getJsInfo(Context context) {
    return jsInfo;
  }

  // Shared and immutable. The history build type ties the editor module to that bundle.
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/fe/BasicActivePeriodEditor.js"), BHistoryJsBuild.TYPE);
}
