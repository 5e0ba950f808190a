/*
 * Supplies the database maintenance view as a singleton whose browser side is the
 * DatabaseMaintenance script. getJsInfo hands back one JsInfo, built at class load, that ties that
 * script to the alarm JavaScript build.
 */
package com.tridium.alarm.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BDatabaseMaintenance is a View for Maintenance of DB
 */

public final class BDatabaseMaintenance
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{

  private BDatabaseMaintenance() {}

  public static final BDatabaseMaintenance INSTANCE = new BDatabaseMaintenance();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDatabaseMaintenance.class);

  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

  /**
   * Built once and shared; reading BAlarmJsBuild.TYPE here makes Java initialize that class first.
   */
  private static final JsInfo jsInfo =
    JsInfo.make(
      BOrd.make("module://alarm/rc/db/DatabaseMaintenance.js"),
      BAlarmJsBuild.TYPE
    );

}
