/*
 * Holds one shared object that points the browser at the HistoryGroupManager JavaScript module
 * inside the history build. Only INSTANCE exists, because the constructor is private. getJsInfo
 * hands back the JsInfo prepared at class load, whatever context is passed. BIFormFactorMax
 * declares a full-size view, the same as the database maintenance view in this package.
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

public final class BHistoryGroupUxManager 
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax 
{

    /////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////

    public static final BHistoryGroupUxManager INSTANCE = new BHistoryGroupUxManager();

    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////

    private BHistoryGroupUxManager() {}

    /////////////////////////////////////////////////////////////////
    // Type Info
    /////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHistoryGroupUxManager.class);

    public JsInfo getJsInfo(Context cx)
    {
      return jsInfo;
    }

    /**
     * A single immutable JsInfo is shared by every caller. The build type links the module to the
     * history bundle and to that bundle's dependencies.
     */
    private static final JsInfo jsInfo = JsInfo.make(
      BOrd.make("module://history/rc/HistoryGroupManager.js"), BHistoryJsBuild.TYPE);

}
