package com.tridium.alarm.ux.console;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BAlarmUxConsole is just a singleton instance of BIJavaScript that provides the JsInfo for AlarmConsole.js.
 */
public final class BAlarmUxConsole
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{

  /**
   * Returns the TYPE field, which is assigned last in the static initialisation order.
   */
  public Type getType() { return TYPE; }

  /**
   * Ignores the context, so every caller gets the same shared JsInfo.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlarmUxConsole INSTANCE = new BAlarmUxConsole();

  /**
   * Private so INSTANCE stays the only instance.
   */
  private BAlarmUxConsole() {}

  /**
   * This is initialised after INSTANCE is built, so the constructor must not read it, since it
   * would still be null then.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/console/AlarmConsole.js"), BAlarmJsBuild.TYPE);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmUxConsole.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
