// Stand-in for the framework's utilities (javax.baja.nre.util): byte array helpers.
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  private ByteArrayUtil() {}

  /** The big-endian signed 16-bit value at the offset. */
  public static int readShort(byte[] buf, int offset) { return (short)(((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff)); }

  /** Copies all of the source into the start of the target. */
  public static void copy(byte[] from, byte[] to) { System.arraycopy(from, 0, to, 0, from.length); }

  /** A copy of the array (null for null). */
  public static byte[] clone(byte[] b) { return b == null ? null : b.clone(); }

  /** The bytes that hex pairs give (white space between them is skipped). */
  public static byte[] hexStringToBytes(String hex)
  {
    String s = hex.replaceAll("\\s", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** The bytes as plain hex pairs, e.g. "020500" (a digest, a key, a dump); toHexString(bytes, " ") spaces them. */
  public static String toHexString(byte[] bytes, int off, int len) { return toHexString(java.util.Arrays.copyOfRange(bytes, off, off + len)); }

  /** The bytes in hex, pairs separated by the separator. */
  public static String toHexString(byte[] bytes, String separator)
  {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) { if (s.length() > 0) s.append(separator); s.append(String.format("%02x", b & 0xff)); }
    return s.toString();
  }

  public static String toHexString(byte[] bytes) { return toHexString(bytes, ""); }
}
