/*
 * Registers a singleton that points the web UI at the basic krb5.conf editor script. getJsInfo
 * returns one shared JsInfo that names that script and ties it to the LDAP module's JavaScript
 * build.
 */
package com.tridium.ldap.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * JavaScript editor for basic krb5.conf settings.
 */
public final class BBasicKrb5ConfEditor
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax, BIOffline
{

////////////////////////////////////////////////////////////////
// Singleton  
////////////////////////////////////////////////////////////////

  private BBasicKrb5ConfEditor() {}

  /**
   * This is the only instance, because the constructor is private.
   */
  public static final BBasicKrb5ConfEditor INSTANCE = new BBasicKrb5ConfEditor();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicKrb5ConfEditor.class);  

////////////////////////////////////////////////////////////////
// BIJavaScript
////////////////////////////////////////////////////////////////
  
  public JsInfo getJsInfo(Context cx)
  {
    return jsInfo;
  }
  /**
   * Built once when the class loads and returned by every call, whatever the context.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://ldap/rc/BasicKrb5ConfEditor.js"), BLdapJsBuild.TYPE);

  
}
