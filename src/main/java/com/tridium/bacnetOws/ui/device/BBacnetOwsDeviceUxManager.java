/*
 * Gives the web UI one shared object naming the JavaScript module for the bacnetOws device manager
 * view, paired with the bacnetOws build type as that module's dependency.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnetOws.BBacnetOwsJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * The BBacnetOwsDeviceUxManager provides the JsInfo for the
 * bacnetOws device manager view.
 */
public final class BBacnetOwsDeviceUxManager
        extends BSingleton
        implements BIJavaScript, BIFormFactorMax
{

  /**
   * Built once when the class loads, so getJsInfo returns this same object for every call.
   */
  private static final JsInfo JS_INFO = JsInfo.make(
          BOrd.make("module://bacnetOws/rc/wb/mgr/BacnetOwsDeviceUxManager.js"),
          BBacnetOwsJsBuild.TYPE);

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private BBacnetOwsDeviceUxManager()
  {
  }

  public static final BBacnetOwsDeviceUxManager INSTANCE = new BBacnetOwsDeviceUxManager();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOwsDeviceUxManager.class);

  /**
   * The context is ignored.
   */
  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
}
