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

  /** True for a dotted IPv4 address. */
  public static boolean isIpv4Address(String s) { return s != null && s.indexOf(':') < 0 && isNumericAddr(s); }

  /** A numeric IPv6 address written out in full (eight groups of four hex digits), zone kept when asked. */
  public static String expandIPv6NumericString(String s, boolean keepZone)
  {
    String zone = s.indexOf('%') < 0 ? "" : s.substring(s.indexOf('%'));
    byte[] b;
    // the 16 bytes of the literal (no name is looked up); an IPv4-mapped one comes back as 4 bytes
    try { b = java.net.InetAddress.getByName(s.indexOf('%') < 0 ? s : s.substring(0, s.indexOf('%'))).getAddress(); }
    catch (java.net.UnknownHostException e) { throw new IllegalArgumentException("not a numeric IPv6 address: " + s, e); }
    if (b.length == 4)
    {
      byte[] mapped = new byte[16];
      mapped[10] = mapped[11] = (byte)0xff;
      System.arraycopy(b, 0, mapped, 12, 4);
      b = mapped;
    }
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < 16; i += 2) r.append(i == 0 ? "" : ":").append(String.format("%02x%02x", b[i] & 0xff, b[i + 1] & 0xff));
    return keepZone ? r + zone : r.toString();
  }

  /** True for an IPv6 address literal (colon hex groups, "::" at most once). */
  public static boolean isIpv6Address(String s)
  {
    if (s == null || s.indexOf(':') < 0 || !s.matches("[0-9A-Fa-f:.%a-zA-Z0-9]+")) return false;
    try { return java.net.InetAddress.getByName(s.indexOf('%') < 0 ? s : s.substring(0, s.indexOf('%'))) instanceof java.net.Inet6Address; }
    catch (java.net.UnknownHostException e) { return false; }
  }

  /** The address of a numeric (IPv4 or IPv6) string. */
  public static java.net.InetAddress numericStringToInetAddress(String s) throws java.net.UnknownHostException
  {
    return java.net.InetAddress.getByName(s);
  }

  /** The four bytes of a dotted IPv4 address (null when it is none). */
  public static byte[] numericStringToByteArray(String s)
  {
    if (!isIpv4Address(s)) return null;
    String[] p = s.split("\\.");
    byte[] b = new byte[4];
    for (int i = 0; i < 4; i++) b[i] = (byte)Integer.parseInt(p[i]);
    return b;
  }

  /** True for an IPv4 subnet mask (ones, then zeros). */
  public static boolean isIpv4SubnetMask(String s)
  {
    byte[] b = numericStringToByteArray(s);
    if (b == null) return false;
    int m = ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    return (~m & (~m + 1)) == 0;
  }

  /** The network prefix (address AND mask) of an IPv4 address, dotted. */
  public static String getIPv4NetworkPrefix(String address, String mask)
  {
    byte[] a = numericStringToByteArray(address), m = numericStringToByteArray(mask);
    if (a == null || m == null) return null;
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 4; i++) s.append(i == 0 ? "" : ".").append((a[i] & m[i]) & 255);
    return s.toString();
  }

  /** -1, 0 or 1 as the first IPv4 address is below, equal to or above the second. */
  public static int compare(String a, String b)
  {
    byte[] x = numericStringToByteArray(a), y = numericStringToByteArray(b);
    if (x == null || y == null) return Integer.signum(String.valueOf(a).compareTo(String.valueOf(b)));
    for (int i = 0; i < 4; i++)
    {
      int c = Integer.compare(x[i] & 255, y[i] & 255);
      if (c != 0) return c;
    }
    return 0;
  }
}
