// Stand-in for the framework's driver byte utilities (com.tridium.driver.util): hex dumps of frames.
package com.tridium.driver.util;

public class DrByteArrayUtil
{
  /** All the bytes as space-separated two-digit hex. */
  public static String toString(byte[] a) { return a == null ? "" : toString(a, a.length); }

  /** len bytes from off as space-separated two-digit hex. */
  public static String toString(byte[] a, int len, int off)
  {
    if (a == null || off >= a.length) return "";
    return toString(java.util.Arrays.copyOfRange(a, off, Math.min(a.length, off + len)), len);
  }

  /** The bytes of hex text (as toString writes it; spaces optional). */
  public static byte[] getBytes(String hex) { return javax.baja.nre.util.ByteArrayUtil.hexStringToBytes(hex); }

  public static boolean equals(byte[] a, byte[] b) { return java.util.Arrays.equals(a, b); }

  /** The first len bytes as space-separated two-digit hex. */
  public static String toString(byte[] a, int len)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len && i < a.length; i++)
    {
      if (i > 0) sb.append(' ');
      sb.append(String.format("%02x", a[i] & 0xff));
    }
    return sb.toString();
  }
}
