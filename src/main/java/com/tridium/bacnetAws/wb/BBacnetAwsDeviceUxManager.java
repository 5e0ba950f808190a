/*
 * Provides one shared object that names the JavaScript module for the BACnet AWS device manager
 * view. getJsInfo returns the same JsInfo for any Context, pairing that module's ord with the
 * BBacnetAwsJsBuild type.
 */
package com.tridium.bacnetAws.wb;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

public final class BBacnetAwsDeviceUxManager extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private BBacnetAwsDeviceUxManager() {}

  ///////////////////////////////////////////////////////////
  // BIJavaScript
  ///////////////////////////////////////////////////////////

  public JsInfo getJsInfo(Context cx) { return JS_INFO; }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////

  static private final JsInfo JS_INFO = JsInfo.make(BOrd.make("module://bacnetAws/rc/wb/mgr/BacnetAwsDeviceUxManager.js"), BBacnetAwsJsBuild.TYPE);
  /**
   * The one shared instance. Every call to getJsInfo on it returns the same JS_INFO constant.
   */
  public static final BBacnetAwsDeviceUxManager INSTANCE = new BBacnetAwsDeviceUxManager();
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBacnetAwsDeviceUxManager.class);

}
