/*
 * Supplies one shared JsInfo for the alarm module's EnumAlarmRangeEditor.js script, paired with
 * the BAlarmJsBuild type. Besides BIJavaScript, the class implements BIFormFactorMini,
 * BIFormFactorCompact and BIOffline. INSTANCE is its only object, and every getJsInfo call returns
 * the single value built when the class loads.
 */
package com.tridium.alarm.ux.fe;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BEnumAlarmRangeEditor is just a singleton instance of BIJavaScript that provides the JsInfo for EnumAlarmRangeEditor.js.
 */
public final class BEnumAlarmRangeEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIFormFactorCompact, BIOffline
{

  /**
   * No use is made of the context, so the same JsInfo goes to every caller.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BEnumAlarmRangeEditor INSTANCE = new BEnumAlarmRangeEditor();

  /**
   * Private, keeping INSTANCE the only instance; because INSTANCE is initialised ahead of jsInfo,
   * the constructor must not depend on that field.
   */
  private BEnumAlarmRangeEditor() {}

  /**
   * Constructed once from the script's module ord and the build type, then returned on every call.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/EnumAlarmRangeEditor.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BEnumAlarmRangeEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
