/*
 * A singleton editor whose only behavior is to report where its interval trigger mode editor
 * script lives, as a JsInfo bound to BControlJsBuild.TYPE. It implements the mini form-factor and
 * offline interfaces without adding methods for them.
 */
package com.tridium.control.ux.fe;

import com.tridium.control.ux.BControlJsBuild;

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
 * Provides an editor for minor edits.
 *
 */
public final class BIntervalTriggerModeEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  
  /**
   * Private, so INSTANCE is the way to reach the editor.
   */
  private BIntervalTriggerModeEditor()
  {
  }
  
//region Fields
  
  /**
   * Singleton instance
   */
  public static final BIntervalTriggerModeEditor INSTANCE = new BIntervalTriggerModeEditor();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerModeEditor.class);

  /**
   * Created once at class initialization, which also initializes BControlJsBuild.
   */
  private final static JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://control/rc/fe/IntervalTriggerModeEditor.js"), 
        BControlJsBuild.TYPE);

  //endregion Fields

  @Override
  public JsInfo getJsInfo(Context c)
  {
    // The context is ignored, and all callers share one JsInfo.
    return jsInfo;
  }

}
