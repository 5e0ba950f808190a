/*
 * Supplies the web editor for a text part property as one shared object with mini form factor and
 * offline markers; it holds no state and only reports its type and the JsInfo naming the module
 * that does the editing.
 */
package com.tridium.email.fe;

import com.tridium.email.BEmailJsBuild;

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
 * BTextPartEditor defines the form-factor mini editor for a BTextPart
 * property.
 */
public final class BTextPartEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Does nothing, so building INSTANCE ahead of TYPE and jsInfo is harmless.
   */
  private BTextPartEditor() {}

  public static final BTextPartEditor INSTANCE = new BTextPartEditor();

  //region BObject
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTextPartEditor.class);
  //endregion

  //region BIJavaScript
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * Created once and handed back for any Context, tied to the BEmailJsBuild type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://email/rc/fe/TextPartEditor.js"), BEmailJsBuild.TYPE);
  //endregion

}
