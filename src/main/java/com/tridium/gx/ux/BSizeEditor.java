/*
 * Supplies the singleton browser field editor agent for gx:Size, marked for mini form factor and
 * offline use, returning script info for SizeEditor.js in the gx build.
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
 * BSizeEditor provides the javascript editor for specifying the
 * width and height for a web presentable item.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:Size" })
)
@NiagaraSingleton
public class BSizeEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  public static final BSizeEditor INSTANCE = new BSizeEditor();

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSizeEditor.class);
  
  /** {@inheritDoc} */
  public JsInfo getJsInfo(Context cx)
  {
    // Ignores cx and returns the same shared JsInfo every time.
    return JS_INFO;
  }
  
  // Links SizeEditor.js to the gx build type, declared in BGxJsBuild with the web editors build as
  // its dependency.
  private final static JsInfo JS_INFO = JsInfo.make(BOrd.make("module://gx/rc/fe/SizeEditor.js"), BGxJsBuild.TYPE);
}
