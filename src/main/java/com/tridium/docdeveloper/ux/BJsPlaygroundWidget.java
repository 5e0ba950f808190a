package com.tridium.docdeveloper.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Max form factor: the widget is offered for full-size views, not compact ones.
 */
public final class BJsPlaygroundWidget extends BSingleton
  implements BIJavaScript, BIFormFactorMax{

  /* ------------------------------------------------------------
     Class
     ------------------------------------------------------------ */

  /**
   * Singleton instance
   **/
  public static final BJsPlaygroundWidget INSTANCE = new BJsPlaygroundWidget();

  /**
   * Get the <code>Type</code> of the <code>JsPlaygroundWidget<code>.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Get the JS info for this Baja JS plugin
   */
  @Override
  public JsInfo getJsInfo(Context cx)
  {
    // The same JsInfo is returned for every context, so the context never changes which script
    // loads.
    return JS_INFO;
  }

  /**
   * {@code Type} generated at class load time.
   */
  public static final Type TYPE = Sys.loadType(BJsPlaygroundWidget.class);

  /**
   * Naming the playground build type makes the widget's script load only after that bundle and,
   * through it, the web editors build.
   */
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://docDeveloper/rc/JsPlaygroundWidget.js"),BJsPlaygroundJsBuild.TYPE);
}
