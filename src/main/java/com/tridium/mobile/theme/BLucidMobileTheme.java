/*
 * Maps the bajaux "Lucid" theme onto the mobile theme API, held as a single INSTANCE behind a
 * private constructor. Two answers are fixed regardless of arguments: getCssResources always gives
 * the one Lucid.css ord, and getBajauxThemeName always gives "Lucid". This lets a mobile page pick
 * up both the stylesheet and the matching bajaux theme name from the same object.
 */
package com.tridium.mobile.theme;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * BLucidMobileTheme is the "lucid" bajaux theme, for mobile compatibility
 */
@Deprecated
public final class BLucidMobileTheme extends BMobileTheme
{
  ////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////

  /**
   * Singleton
   */
  public static final BLucidMobileTheme INSTANCE = new BLucidMobileTheme();

  ////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * INSTANCE is built before TYPE and ords receive values. The empty constructor keeps that safe
   * to rely on, so it must not start using either field.
   */
  public static final Type TYPE = Sys.loadType(BLucidMobileTheme.class);

  ////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////

  /**
   * Constructor for singleton
   */
  private BLucidMobileTheme()
  {
  }

  ////////////////////////////////////////////////////
  // Public methods
  ////////////////////////////////////////////////////

  /**
   * "module://mobile/rc/theme/Lucid.css"
   */
  public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
  {
    // Profile, view and context are not consulted. The same static array is returned each time, so
    // callers must treat it as read-only.
    return ords;
  }


  /**
   * Return the "Lucid" name
   */
  public String getBajauxThemeName(BWebProfileConfig mobileConfig)
  {
    // The mobileConfig argument is unused, and the name is a literal, so changing the theme name
    // means editing this string.
    return "Lucid";
  }

  ////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////

  private static final BOrd[] ords = new BOrd[] {
    BOrd.make("module://mobile/rc/theme/Lucid.css")
  };
}
