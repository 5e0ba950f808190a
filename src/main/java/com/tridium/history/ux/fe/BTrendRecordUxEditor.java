/*
 * Declares a singleton editor whose JavaScript is TrendRecordEditor.js in the history build. That
 * file name differs from the class name. It is a compact, BIFormFactorMini editor that also
 * implements BIOffline. getJsInfo ignores its context and returns a single JsInfo built at class
 * load.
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

public final class BTrendRecordUxEditor
  extends BSingleton implements BIJavaScript, BIFormFactorMini, BIOffline
{
  /**
   * Private, so only INSTANCE is used.
   */
  private BTrendRecordUxEditor() { }

  public static final BTrendRecordUxEditor INSTANCE = new BTrendRecordUxEditor();

  /// Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendRecordUxEditor.class);

  @Override
  public JsInfo getJsInfo(Context context) {
    return jsInfo;
  }

  /**
   * Built once. It is tied to the history bundle through its type.
   */
  private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/fe/TrendRecordEditor.js"), BHistoryJsBuild.TYPE);
}
