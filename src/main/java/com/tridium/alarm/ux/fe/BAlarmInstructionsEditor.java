/*
 * Exposes the alarm module's AlarmInstructionsEditor.js script through a single shared JsInfo tied
 * to the BAlarmJsBuild type. Besides BIJavaScript, the class implements BIFormFactorMini,
 * BIFormFactorCompact and BIOffline. Its only object is INSTANCE, and each getJsInfo call returns
 * the one value created when the class is loaded.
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
 * BAlarmInstructionsEditor is just a singleton instance of BIJavaScript that provides the JsInfo for AlarmInstructionsEditor.js.
 */
public final class BAlarmInstructionsEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIFormFactorCompact, BIOffline
{

  /**
   * Does not look at the context, so the answer is the same for every caller.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlarmInstructionsEditor INSTANCE = new BAlarmInstructionsEditor();

  /**
   * Being private keeps INSTANCE the sole instance; since INSTANCE is created before jsInfo is
   * set, this constructor must not touch jsInfo.
   */
  private BAlarmInstructionsEditor() {}

  /**
   * Created once from the script ord and the build type, then reused by every getJsInfo call.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/AlarmInstructionsEditor.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmInstructionsEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
