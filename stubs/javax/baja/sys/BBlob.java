// Stand-in for the framework core (javax.baja.sys): an immutable run of bytes as a simple value,
// encoded as hex.
package javax.baja.sys;

public final class BBlob extends BSimple
{
  public static final BBlob DEFAULT = new BBlob(new byte[0]);

  public static BBlob make(byte[] bytes) { return new BBlob(bytes.clone()); }
  /** The blob of len bytes of the array from off. */
  public static BBlob make(byte[] bytes, int off, int len) { return new BBlob(java.util.Arrays.copyOfRange(bytes, off, off + len)); }
  /** The number of bytes. */
  public int length() { return bytes.length; }

  private BBlob(byte[] bytes) { this.bytes = bytes; }

  public byte[] copyBytes() { return bytes.clone(); }
  /** Copies len bytes from the offset of the blob into the array at its offset. */
  public void copyBytes(int off, byte[] to, int toOff, int len) { System.arraycopy(bytes, off, to, toOff, len); }
  public byte byteAt(int i) { return bytes[i]; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return new BBlob(b);
  }

  public boolean equals(Object o) { return o instanceof BBlob && java.util.Arrays.equals(((BBlob)o).bytes, bytes); }
  public int hashCode() { return java.util.Arrays.hashCode(bytes); }

  public static final Type TYPE = Sys.loadType(BBlob.class);
  public Type getType() { return TYPE; }

  private final byte[] bytes;
}
