/*
 * Registers a singleton, marked with the mini form factor, whose getJsInfo points the web UI at
 * the keytab editor script within the LDAP module's JavaScript build.
 */
package com.tridium.ldap.ux;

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
 * JavaScript editor for keytabs.
 */
public class BKeytabEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMini, BIOffline
{
  public static final BKeytabEditor INSTANCE = new BKeytabEditor();

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BKeytabEditor.class);

  @Override
  public JsInfo getJsInfo(Context cx)
  {
    return JS_INFO;
  }

  /**
   * Created once and shared by every call, whatever the context.
   */
  private static final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://ldap/rc/KeytabEditor.js"), BLdapJsBuild.TYPE);
}
