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
 * BPenEditor provides the javascript editor for specifying the pen stroke for
 * web presentable items.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "gx:Pen" })
)
@NiagaraSingleton
public class BPenEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  // Single shared editor instance for gx:Pen values.
  public static final BPenEditor INSTANCE = new BPenEditor();

  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }

  // Loaded once and returned unchanged by getType.
  public static final Type TYPE = Sys.loadType(BPenEditor.class);

  /**
   * Gets the JS UX information for this editor.
   */
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  // Pen editor script, resolved through the gx build bundle; it is returned for every context
  // regardless of the argument passed.
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://gx/rc/fe/PenEditor.js"), BGxJsBuild.TYPE);
}
