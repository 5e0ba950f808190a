// Stand-in for the runtime's secret values (com.tridium.nre.security): bytes of a secret kept apart
// from strings and wiped on close.
package com.tridium.nre.security;

public final class SecretBytes
  implements AutoCloseable, ISecretBytesSupplier
{
  public SecretBytes(byte[] bytes) { this.bytes = bytes.clone(); }

  /** The bytes, copied, or (copy false) taken over as they are. */
  public SecretBytes(byte[] bytes, boolean copy) { this.bytes = copy ? bytes.clone() : bytes; }

  public static SecretBytes fromString(String s) { return fromString(s, java.nio.charset.StandardCharsets.UTF_8); }
  public static SecretBytes fromString(String s, java.nio.charset.Charset cs) { return new SecretBytes(s.getBytes(cs), false); }

  /** The bytes as text; the flag asks to wipe the bytes afterwards. */
  public String asString(boolean clear, java.nio.charset.Charset cs)
  {
    String s = new String(bytes, cs);
    if (clear) java.util.Arrays.fill(bytes, (byte)0);
    return s;
  }

  /** A copy of the bytes. */
  public byte[] get() { return bytes.clone(); }

  public ISecretBytesSupplier newCopy() { return new SecretBytes(bytes); }

  @Override
  public void close() { java.util.Arrays.fill(bytes, (byte)0); }

  private final byte[] bytes;
}
