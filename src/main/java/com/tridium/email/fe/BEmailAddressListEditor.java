/*
 * Supplies the web editor for an email address list property as one shared object with the mini
 * form factor and offline markers; it only reports its type and hands back the JsInfo that points
 * to the list editor module.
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
 * BEmailAddressListEditor defines the form-factor mini editor for a BEmailAddressList
 * property.
 */
public final class BEmailAddressListEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{

  /**
   * Private so INSTANCE stays the only object; the constructor touches no static field, so its
   * early creation is harmless.
   */
  private BEmailAddressListEditor() {}

  public static final BEmailAddressListEditor INSTANCE = new BEmailAddressListEditor();

  //region BObject
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEmailAddressListEditor.class);
  //endregion

  //region BIJavaScript
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * Built once at class load; getJsInfo ignores its Context and always returns this value.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://email/rc/fe/EmailAddressListEditor.js"), BEmailJsBuild.TYPE);
  //endregion

}
