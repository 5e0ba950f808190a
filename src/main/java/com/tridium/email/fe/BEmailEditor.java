/*
 * Supplies the web editor for an email property as one shared object marked for the mini form
 * factor and offline use, reporting its type and naming the JavaScript module, built under
 * BEmailJsBuild, that renders the editor.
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
 * BEmailEditor defines the form-factor mini editor for a BEmail
 * property.
 */
public final class BEmailEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Empty private constructor keeps INSTANCE the only object and lets it be created before TYPE is
   * loaded.
   */
  private BEmailEditor() {}

  public static final BEmailEditor INSTANCE = new BEmailEditor();

  //region BObject
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEmailEditor.class);
  //endregion

  //region BIJavaScript
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * One JsInfo shared by every Context passed to getJsInfo.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://email/rc/fe/EmailEditor.js"), BEmailJsBuild.TYPE);
  //endregion

}
