/*
 * Supplies the stock jQuery Mobile theme stylesheet for the mobile client through a single shared
 * INSTANCE, since the constructor is private. getCssResources returns the same one-entry ord array
 * on every call, whatever profile, view or context is passed. That entry points into the js
 * module's jqm folder rather than the mobile module.
 */
package com.tridium.mobile.theme;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * The BDefaultJQueryMobileTheme provides the JQuery Mobile theme.
 */
@Deprecated
public final class BDefaultJQueryMobileTheme extends BMobileTheme
{

////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////

  /**
   * Singleton
   */
  public static final BDefaultJQueryMobileTheme INSTANCE = new BDefaultJQueryMobileTheme();

////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Static fields initialize top to bottom, so INSTANCE exists before TYPE and ords. This is
   * harmless only while the constructor stays empty.
   */
  public static final Type TYPE = Sys.loadType(BDefaultJQueryMobileTheme.class);

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  /**
   * Constructor for singleton
   */
  private BDefaultJQueryMobileTheme()
  {
  }

////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////

  /**
   * "module://js/rc/jqm/jquery.mobile.theme-1.4.5.css"
   */
  public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
  {
    // Hands out the one static array directly. Changing an element would alter the theme for all
    // later callers.
    return ords;
  }

////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////

  private static final BOrd[] ords = new BOrd[] {
    BOrd.make("module://js/rc/jqm/jquery.mobile.theme-1.4.5.css")
  };

}
