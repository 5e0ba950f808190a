/*
 * Holds one shared object whose job is to name the browser-side JavaScript module for database
 * maintenance and tie it to the history module's JavaScript build. Callers reach it through
 * INSTANCE, because the constructor is private. getJsInfo ignores the context it is given and
 * returns the same JsInfo on every call. BIFormFactorMax marks it as a full-size view.
 */
package com.tridium.history.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

public final class BDatabaseMaintenance 
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{

    /////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////

    public static final BDatabaseMaintenance INSTANCE = new BDatabaseMaintenance();

    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////

    private BDatabaseMaintenance() {}

    /////////////////////////////////////////////////////////////////
    // Type Info
    /////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDatabaseMaintenance.class);

    public JsInfo getJsInfo(Context cx)
    {
      return jsInfo;
    }

    /**
     * Built once when the class loads. Naming BHistoryJsBuild.TYPE says which bundle supplies the
     * DatabaseMaintenance module, so that build's dependencies come with it.
     */
    private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/DatabaseMaintenance.js"), BHistoryJsBuild.TYPE);

}
