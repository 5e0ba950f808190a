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
 * Stateless singleton pointing the UI framework at its script; Max form factor targets full-size
 * views.
 */
public final class BPropertiesWidget extends BSingleton
  implements BIJavaScript, BIFormFactorMax{

  /* ------------------------------------------------------------
     Class
     ------------------------------------------------------------ */

  /**
   * Singleton instance
   **/
  public static final BPropertiesWidget INSTANCE = new BPropertiesWidget();

  /**
   * Get the <code>Type</code> of the <code>BPropertiesWidget<code>.
   */
  @Override
  public Type getType()
  {
    // TYPE follows INSTANCE in declaration order, so it is null during INSTANCE's construction.
    return TYPE;
  }

  /**
   * Get the JS info for this Baja JS plugin
   */
  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // Context is ignored; the same JsInfo is returned every time.
    return JS_INFO;
  }

  /**
   * {@code Type} generated at class load time.
   */
  public static final Type TYPE = Sys.loadType(BPropertiesWidget.class);

  /**
   * No build dependency is given, so the script is loaded directly from this module path.
   */
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://docDeveloper/rc/bajaux/examples/PropertiesWidget.js"));
}
