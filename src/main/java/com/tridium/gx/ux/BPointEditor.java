/*
 * Offers the browser field editor for gx:Point values as a singleton agent, usable in the mini
 * form factor and offline, whose script info names PointEditor.js inside the gx build.
 */
package com.tridium.gx.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BPointEditor provides the javascript editor for specifying the
 * coordinates of a point for a web presentable item.
 *
 */
@SuppressWarnings({ "unused", "squid:MaximumInheritanceDepth"})
@NiagaraType(
  agent = @AgentOn(types = { "gx:Point" })
)
@NiagaraSingleton
public class BPointEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  public static final BPointEditor INSTANCE = new BPointEditor();

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPointEditor.class);

  /** {@inheritDoc} */
  public JsInfo getJsInfo(Context cx)
  {
    // The context is unused, and the one static JsInfo is returned on every call.
    return JS_INFO;
  }

  // Links PointEditor.js to the gx build type, which itself lists the web editors build as a
  // dependency.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://gx/rc/fe/PointEditor.js"), BGxJsBuild.TYPE);
}
