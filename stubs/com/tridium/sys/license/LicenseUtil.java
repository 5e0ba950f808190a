// Stand-in for the runtime's licence helpers (com.tridium.sys.license): a numeric limit read from an
// attribute of a licence feature.
package com.tridium.sys.license;

import javax.baja.license.Feature;

public final class LicenseUtil
{
  private LicenseUtil() {}

  /**
   * The limit the feature's attribute sets: "none" (or "unlimited") is no limit (Integer.MAX_VALUE),
   * a missing attribute is 0; anything else must be a number (NumberFormatException otherwise).
   */
  public static int parseLimit(Feature feature, String attribute)
  {
    String value = feature.get(attribute, null);
    if (value == null) return 0;
    value = value.trim();
    if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("unlimited")) return Integer.MAX_VALUE;
    return Integer.parseInt(value);
  }
}
