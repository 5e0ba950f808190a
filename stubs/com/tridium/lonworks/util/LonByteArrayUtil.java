// Stand-in for the LonWorks driver framework's byte array helpers: bytes as text and back (com.tridium.lonworks.util).
package com.tridium.lonworks.util;

import java.util.ArrayList;
import java.util.List;

public final class LonByteArrayUtil
{
  private LonByteArrayUtil() {}

  /** Hex bytes separated by spaces. */
  public static String toString(byte[] b) { return b == null ? "null" : javax.baja.nre.util.ByteArrayUtil.toHexString(b); }

  /** count bytes from offset in the radix, joined by the separator (padded to two digits if asked). */
  public static String toString(byte[] b, int radix, char sep, int count, int offset, boolean pad)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < count && offset + i < b.length; i++)
    {
      if (i > 0) s.append(sep);
      String d = Integer.toString(b[offset + i] & 0xff, radix);
      if (pad && d.length() < 2) s.append('0');
      s.append(d);
    }
    return s.toString();
  }

  /** len bytes from hex text (separators ignored); missing bytes are 0. */
  public static byte[] getBytes(String s, int len)
  {
    String hex = s.replaceAll("[^0-9a-fA-F]", "");
    byte[] b = new byte[len];
    for (int i = 0; i < len && 2 * i + 2 <= hex.length(); i++) b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** count bytes from text split by the separator, each in the radix ("10.0.0.1", ".", 4, 10). */
  public static byte[] getBytes(String s, String sep, int count, int radix)
  {
    String[] p = s.trim().split(java.util.regex.Pattern.quote(sep));
    byte[] b = new byte[count];
    for (int i = 0; i < count && i < p.length; i++) b[i] = (byte)Integer.parseInt(p[i].trim(), radix);
    return b;
  }
}

