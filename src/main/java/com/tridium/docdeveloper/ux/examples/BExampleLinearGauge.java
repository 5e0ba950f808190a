package com.tridium.docdeveloper.ux.examples;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorCompact;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Compact form factor, unlike the other examples, lets the gauge fit small spaces as well as
 * larger ones.
 */
public final class BExampleLinearGauge extends BSingleton
  implements BIJavaScript, BIFormFactorCompact {

  /* ------------------------------------------------------------
     Class
     ------------------------------------------------------------ */

  /**
   * Singleton instance
   **/
  public static final BExampleLinearGauge INSTANCE = new BExampleLinearGauge();

  /**
   * Get the <code>Type</code> of the <code>BExampleLinearGauge<code>.
   */
  public Type getType()
  {
    // Static initializers run top to bottom, so TYPE is null while INSTANCE is being built.
    return TYPE;
  }

  /**
   * Get the JS info for this Baja JS plugin
   */
  public JsInfo getJsInfo(Context cx)
  {
    // Context is ignored; every caller gets the same JsInfo.
    return JS_INFO;
  }

  /**
   * {@code Type} generated at class load time.
   */
  public static final Type TYPE = Sys.loadType(BExampleLinearGauge.class);

  /**
   * The JS Info
   **/
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://docDeveloper/rc/bajaux/examples/LinearGauge.js"));
}
