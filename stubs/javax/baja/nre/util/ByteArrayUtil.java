// Stand-in for the framework's utilities (javax.baja.nre.util): byte array helpers.
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  private ByteArrayUtil() {}

  /** The bytes that hex pairs give (white space between them is skipped). */
  public static byte[] hexStringToBytes(String hex)
  {
    String s = hex.replaceAll("\\s", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** The bytes as hex pairs separated by spaces, e.g. "02 05 00". */
  public static String toHexString(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i > 0) sb.append(' ');
      sb.append(String.format("%02x", bytes[i] & 0xFF));
    }
    return sb.toString();
  }
}
