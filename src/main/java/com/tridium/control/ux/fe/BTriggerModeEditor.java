/*
 * A singleton editor whose only behavior is to report the location of the general trigger mode
 * editor script, as a JsInfo bound to BControlJsBuild.TYPE. Unlike the per-mode editors, it
 * implements the compact form-factor interface as well as mini and offline, adding no methods for
 * any of them.
 */
package com.tridium.control.ux.fe;

import com.tridium.control.ux.BControlJsBuild;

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
 * Provides an editor for trigger modes at minor sizes.
 *
 */
public final class BTriggerModeEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline, BIFormFactorCompact
{
  
  /**
   * Private, so INSTANCE is the way to reach the editor.
   */
  private BTriggerModeEditor()
  {
  }
  
//region Fields
  
  /**
   * Singleton instance
   */
  public static final BTriggerModeEditor INSTANCE = new BTriggerModeEditor();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerModeEditor.class);

  /**
   * Created once at class initialization, which also initializes BControlJsBuild.
   */
  private final static JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://control/rc/fe/TriggerModeEditor.js"), 
        BControlJsBuild.TYPE);

  //endregion Fields

  @Override
  public JsInfo getJsInfo(Context c)
  {
    // The context is ignored, and all callers share one JsInfo.
    return jsInfo;
  }

}
