/*
 * Hands the framework a single JsInfo pointing at the alarm module's LimitEnableEditor.js script
 * together with the BAlarmJsBuild type. INSTANCE is the one object of the class. The JsInfo is
 * created once at class load, and getJsInfo returns that same object on every call.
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
 * BLimitEnableEditor is just a singleton instance of BIJavaScript that provides the JsInfo for LimitEnableEditor.js.
 */
public final class BLimitEnableEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Ignores the context, so every caller sees the same shared JsInfo.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BLimitEnableEditor INSTANCE = new BLimitEnableEditor();

  /**
   * Private so that INSTANCE remains the sole instance; it runs before jsInfo gets its value, so
   * it must not read it.
   */
  private BLimitEnableEditor() {}

  /**
   * Created one time, during class initialisation, from the script ord and the build type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/LimitEnableEditor.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BLimitEnableEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
