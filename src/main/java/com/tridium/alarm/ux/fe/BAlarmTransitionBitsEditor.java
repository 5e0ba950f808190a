/*
 * Publishes one JsInfo that points at the alarm module's AlarmTransitionBitsEditor.js script and
 * ties it to the BAlarmJsBuild type. The class also implements BIFormFactorMini and BIOffline.
 * INSTANCE is the sole object, and getJsInfo returns the same value, built once when the class
 * loads, on every call.
 */
package com.tridium.alarm.ux.fe;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BAlarmTransitionBitsEditor is just a singleton instance of BIJavaScript that provides the JsInfo for AlarmTransitionBitsEditor.js.
 */
public final class BAlarmTransitionBitsEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * The context is unused, so the result never varies between callers.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlarmTransitionBitsEditor INSTANCE = new BAlarmTransitionBitsEditor();

  /**
   * Private to keep INSTANCE unique; it runs while jsInfo is still unset, because INSTANCE is
   * declared first, so it must not read that field.
   */
  private BAlarmTransitionBitsEditor() {}

  /**
   * Built a single time from the script's module ord and the build type, then shared.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/AlarmTransitionBitsEditor.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmTransitionBitsEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
