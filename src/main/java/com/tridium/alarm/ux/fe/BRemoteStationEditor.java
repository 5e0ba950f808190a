/*
 * Offers one shared JsInfo that ties the alarm module's RemoteStationEditor.js script to the
 * BAlarmJsBuild type. The class also implements BIFormFactorMini and BIOffline. INSTANCE is the
 * only object, and every getJsInfo call returns the same value, built once when the class is
 * loaded.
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
 * BRemoteStationEditor is just a singleton instance of BIJavaScript that provides the JsInfo for RemoteStationEditor.js.
 */
public final class BRemoteStationEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * The context is not read, so the result is the same for every caller.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BRemoteStationEditor INSTANCE = new BRemoteStationEditor();

  /**
   * Private to keep INSTANCE the only instance; INSTANCE is built before jsInfo is assigned, so
   * this constructor must not touch jsInfo.
   */
  private BRemoteStationEditor() {}

  /**
   * Built once from the script's module ord and the build type, and shared by every call.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/RemoteStationEditor.js"), BAlarmJsBuild.TYPE);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRemoteStationEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
