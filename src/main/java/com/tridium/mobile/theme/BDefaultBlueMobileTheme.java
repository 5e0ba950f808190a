/*
 * Supplies the fixed stylesheet for the mobile client's blue theme. A private constructor leaves
 * the public INSTANCE as the only object. getCssResources ignores its profile, view and context
 * arguments and returns a one-element ord array built once at class load, so every caller gets the
 * same answer.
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
 * The BDefaultBlueMobileTheme provides the blue mobile theme.
 */
@Deprecated
public final class BDefaultBlueMobileTheme extends BMobileTheme
{

////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////

  /**
   * Singleton
   */
  public static final BDefaultBlueMobileTheme INSTANCE = new BDefaultBlueMobileTheme();

////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * INSTANCE is created before TYPE and ords are assigned during static initialization; that order
   * works only because the constructor is empty and reads neither field.
   */
  public static final Type TYPE = Sys.loadType(BDefaultBlueMobileTheme.class);

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  /**
   * Constructor for singleton
   */
  private BDefaultBlueMobileTheme()
  {
  }

////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////

  /**
   * "module://mobile/rc/theme/Blue.css"
   */
  public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
  {
    // The shared static array itself is returned, not a copy, so anything a caller writes into it
    // is seen by every later caller.
    return ords;
  }

////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////

  private static final BOrd[] ords = new BOrd[] {
    BOrd.make("module://mobile/rc/theme/Blue.css")
  };

}
