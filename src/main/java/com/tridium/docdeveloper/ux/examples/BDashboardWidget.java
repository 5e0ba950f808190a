package com.tridium.docdeveloper.ux.examples;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Stateless singleton whose only job is to point the UI framework at its JavaScript; Max form
 * factor targets full-size views.
 */
public final class BDashboardWidget extends BSingleton
  implements BIJavaScript, BIFormFactorMax{

  /* ------------------------------------------------------------
     Class
     ------------------------------------------------------------ */

  /**
   * Singleton instance
   **/
  public static final BDashboardWidget INSTANCE = new BDashboardWidget();

  /**
   * Get the <code>Type</code> of the <code>BDashboardWidget<code>.
   */
  public Type getType()
  {
    // TYPE is assigned after INSTANCE in declaration order, so this is null during INSTANCE's
    // construction.
    return TYPE;
  }

  /**
   * Get the JS info for this Baja JS plugin
   */
  public JsInfo getJsInfo(Context cx)
  {
    // Context is ignored; one shared JsInfo serves every request.
    return JS_INFO;
  }

  /**
   * {@code Type} generated at class load time.
   */
  public static final Type TYPE = Sys.loadType(BDashboardWidget.class);

  /**
   * The JS Info
   **/
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://docDeveloper/rc/bajaux/examples/DashboardWidget.js"));
}
