/*
 * Gives the framework the JsInfo for the alarm module's AlarmPrioritiesEditor.js script, paired
 * with the BAlarmJsBuild type. The class has a single object, INSTANCE. The JsInfo is built once
 * when the class loads, and every call to getJsInfo returns that same object.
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
 * BAlarmPrioritiesEditor is just a singleton instance of BIJavaScript that provides the JsInfo for AlarmPrioritiesEditor.js.
 */
public final class BAlarmPrioritiesEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Ignores the context and returns the shared field, so every caller gets the same result.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlarmPrioritiesEditor INSTANCE = new BAlarmPrioritiesEditor();

  /**
   * Private, which leaves INSTANCE as the only instance; INSTANCE is built before jsInfo is
   * assigned, so this constructor must not rely on it.
   */
  private BAlarmPrioritiesEditor() {}

  /**
   * Made once at class load from the module ord of the script and the build type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/AlarmPrioritiesEditor.js"), BAlarmJsBuild.TYPE);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmPrioritiesEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
