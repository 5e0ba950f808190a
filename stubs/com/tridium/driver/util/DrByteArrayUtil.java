// Stand-in for the framework's driver byte utilities (com.tridium.driver.util): hex dumps of frames.
package com.tridium.driver.util;

public class DrByteArrayUtil
{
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
