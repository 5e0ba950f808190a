/*
 * Declares a singleton editor whose JavaScript module is HistoryIdEditor.js in the history build.
 * It is a compact, BIFormFactorMini editor that also implements BIOffline. No agent annotation
 * appears on this class. getJsInfo returns the same JsInfo on every call.
 */
package com.tridium.history.ux.fe;

import com.tridium.history.ux.BHistoryJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

public final class BHistoryIdEditor
  extends BSingleton implements BIJavaScript, BIFormFactorMini, BIOffline
{
  /**
   * Private, so only INSTANCE exists.
   */
  private BHistoryIdEditor() { }

  public static final BHistoryIdEditor INSTANCE = new BHistoryIdEditor();

  /// Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryIdEditor.class);

  @Override
  public JsInfo getJsInfo(Context context) {
    return jsInfo;
  }

  /**
   * Created once when the class loads. It is linked to the history bundle through its type.
   */
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/fe/HistoryIdEditor.js"), BHistoryJsBuild.TYPE);
}
