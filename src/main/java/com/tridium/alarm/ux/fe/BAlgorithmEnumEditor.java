/*
 * Provides the JsInfo that links the alarm module's AlgorithmEnumEditor.js script with the
 * BAlarmJsBuild type. The only object of the class is INSTANCE. The JsInfo is constructed once
 * during class initialisation, and every getJsInfo call hands back that same object, whatever the
 * context.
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
 * BAlgorithmEnumEditor is just a singleton instance of BIJavaScript that provides the JsInfo for AlgorithmEnumEditor.js.
 */
public final class BAlgorithmEnumEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * The context plays no part, so each caller receives the identical JsInfo.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BAlgorithmEnumEditor INSTANCE = new BAlgorithmEnumEditor();

  /**
   * Private so no instance other than INSTANCE exists; INSTANCE is created before jsInfo is
   * assigned, so this constructor must not use jsInfo.
   */
  private BAlgorithmEnumEditor() {}

  /**
   * Assembled once at class load from the script ord and the build type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://alarm/rc/fe/AlgorithmEnumEditor.js"), BAlarmJsBuild.TYPE);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlgorithmEnumEditor.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
