// Stand-in for the framework's address helper (com.tridium.nre.util.IPAddressUtil).
package com.tridium.nre.util;

public final class IPAddressUtil
{
  private IPAddressUtil() {}

  /** True for a dotted IPv4 address or an IPv6 address literal. */
  public static boolean isNumericAddr(String s)
  {
    if (s == null || s.isEmpty()) return false;
    if (s.indexOf(':') >= 0) return s.matches("\\[?[0-9a-fA-F:.]+\\]?");
    String[] p = s.split("\\.", -1);
    if (p.length != 4) return false;
    for (String x : p)
    {
      if (!x.matches("\\d{1,3}") || Integer.parseInt(x) > 255) return false;
    }
    return true;
  }

  /** True for a host name made of letters, digits, hyphens and dots. */
  public static boolean isHostname(String s)
  {
    return s != null && s.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
  }
}
