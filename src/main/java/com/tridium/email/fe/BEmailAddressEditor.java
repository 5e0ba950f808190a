/*
 * Supplies the web field editor for an email address property as one shared object, marked with
 * the mini form factor and offline interfaces, whose work is to report its type and name the
 * JavaScript module that does the editing.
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
 * BEmailAddressEditor defines the form-factor mini field editor for
 * a BEmailAddress property.
 */
public final class BEmailAddressEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Holds no state and does no work, so creating INSTANCE before TYPE and jsInfo are set is
   * harmless.
   */
  private BEmailAddressEditor() {}

  public static final BEmailAddressEditor INSTANCE = new BEmailAddressEditor();

  //region BObject
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEmailAddressEditor.class);
  //endregion

  //region BIJavaScript
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * The same JsInfo is returned for any Context, paired with the BEmailJsBuild type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://email/rc/fe/EmailAddressEditor.js"), BEmailJsBuild.TYPE);
  //endregion

}
