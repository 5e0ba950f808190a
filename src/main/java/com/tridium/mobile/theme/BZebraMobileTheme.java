/*
 * Supplies a mobile theme whose CSS resources are two fixed module ords, returned alike for every
 * profile, view and context. The private constructor leaves INSTANCE as the only object, and TYPE
 * is loaded from the class through Sys.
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
 * BZebraMobileTheme is a simple reference implementation for a mobile theme based on
 * the Zebra mobile theme.
 */
@Deprecated
public final class BZebraMobileTheme
  extends BMobileTheme
{

  private BZebraMobileTheme()
  {
  }

////////////////////////////////////////////////////////////////
// CSS
////////////////////////////////////////////////////////////////

  public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
  {
    // The arguments are ignored, and each caller gets this same shared array.
    return ords;
  }

  /**
   * The base stylesheet is listed before the custom one.
   */
  private final static BOrd[] ords = new BOrd[]
  {
    BOrd.make("module://mobileThemeZebra/rc/theme/Zebra.css"),
    BOrd.make("module://mobileThemeZebra/rc/theme/Zebra-custom.css")
  };

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BZebraMobileTheme.class);

  /**
   * Static fields initialize in textual order, so TYPE is already set when this instance is built.
   */
  public final static BZebraMobileTheme INSTANCE = new BZebraMobileTheme();

}
