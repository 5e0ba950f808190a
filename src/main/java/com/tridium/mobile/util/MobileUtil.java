package com.tridium.mobile.util;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * MobileUtil is a utility class for working with mobile.  It's a corral
 * for static utility methods.
 */
public final class MobileUtil
{
  private MobileUtil()
  {
  }

////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////

  /**
   * Return the css resources from the specified theme.
   */
  @Deprecated
  public static String[] getThemeCssResources(BMobileTheme theme,
                                              BMobileWebProfile profile, BIMobileWebView view, WebOp op)
  {
    BOrd[] ords = theme.getCssResources(profile, view, op);
    if (ords == null || ords.length == 0) return noResources;

    String[] strings = new String[ords.length];
    for (int i=0; i<strings.length; ++i)
      strings[i] = op.toUri(ords[i]);

    return strings;
  }

////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////

  private static final String[] noResources = new String[0];
}
