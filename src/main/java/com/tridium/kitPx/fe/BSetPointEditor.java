/*
 * Supplies the set-point field editor as a JavaScript-backed singleton. getJsInfo hands out one
 * fixed JsInfo that points at SetPointEditor.js and names the kitPx build type, linking the editor
 * to BKitPxJsBuild. The implemented interfaces mark it for the mini form factor and offline use.
 */
package com.tridium.kitPx.fe;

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
 * BSetPointEditor is a BIFormFactorMini and an BIOffline.
 */
public final class BSetPointEditor 
    extends BSingleton 
    implements BIJavaScript, BIFormFactorMini, BIOffline
{
  /**
   * Private, so INSTANCE stays the only instance of this singleton.
   */
  private BSetPointEditor() {}
  
  /**
   * Typesafe singleton instance.
   */
  public static final BSetPointEditor INSTANCE = new BSetPointEditor();

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type instance for BSetPointEditor
   */
  public static final Type TYPE = Sys.loadType(BSetPointEditor.class);
  
  /**
   * Ignores cx and returns the same JsInfo for every context.
   */
  public JsInfo getJsInfo(Context cx) { return jsInfo; }
  /**
   * Built once at class load; the build TYPE ties this script to the kitPx bundle.
   */
  private static final JsInfo jsInfo = 
    JsInfo.make(BOrd.make("module://kitPx/rc/fe/SetPointEditor.js"), BKitPxJsBuild.TYPE);
}
