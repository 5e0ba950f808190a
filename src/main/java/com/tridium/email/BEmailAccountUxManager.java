/*
 * Exposes the email account manager to the web UI as one shared object, tagged with the max form
 * factor, that reports its type and names the JavaScript module to load.
 */
package com.tridium.email;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BEmailAccountUxManager defines the form-factor max manager
 * for email accounts.
 */
public final class BEmailAccountUxManager
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{

  /**
   * Private and empty, so INSTANCE is the only object and can be built before TYPE and jsInfo are
   * assigned.
   */
  private BEmailAccountUxManager() {}

  public static final BEmailAccountUxManager INSTANCE = new BEmailAccountUxManager();

  //region BObject
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEmailAccountUxManager.class);
  //endregion

  //region BIJavaScript
  public JsInfo getJsInfo(Context cx) { return jsInfo; }

  /**
   * Made once and returned for every Context; paired with the BEmailJsBuild type.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://email/rc/mgr/EmailAccountManager.js"), BEmailJsBuild.TYPE);
  //endregion

}
