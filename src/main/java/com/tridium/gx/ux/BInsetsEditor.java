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
 * BInsetsEditor provides the javascript editor for specifying the
 * padding + margins for a web presentable item.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:Insets" })
)
@NiagaraSingleton
public class BInsetsEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  // Single shared editor instance, since a singleton carries no state of its own.
  public static final BInsetsEditor INSTANCE = new BInsetsEditor();

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  // Loaded once at class initialization and returned by getType.
  public static final Type TYPE = Sys.loadType(BInsetsEditor.class);

  /**
   * Gets the JS UX information for this editor.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  // Editor script for gx:Insets, served through the gx build; the same JsInfo is returned for
  // every context, so the Context argument has no effect.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://gx/rc/fe/InsetsEditor.js"), BGxJsBuild.TYPE);
}
