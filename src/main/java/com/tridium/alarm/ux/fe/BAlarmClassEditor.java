/*
 * Supplies the framework with one shared JsInfo that points at the alarm module's
 * AlarmClassEditor.js script and pairs it with the BAlarmJsBuild type. INSTANCE is the only object
 * of the class, and every getJsInfo call returns the same value, which is built once when the
 * class loads.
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
 * BAlarmClassEditor is just a singleton instance of BIJavaScript that provides the JsInfo for AlarmClassEditor.js.
 */
public final class BAlarmClassEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * The context argument is ignored, so every caller gets the identical JsInfo.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlarmClassEditor INSTANCE = new BAlarmClassEditor();

  /**
   * Private so that INSTANCE stays the only instance; it runs before jsInfo is assigned, so it
   * must not read that field.
   */
  private BAlarmClassEditor() {}

  /**
   * Built once at class initialisation from the script's module ord and the build type, then
   * shared by all calls.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/AlarmClassEditor.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmClassEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
