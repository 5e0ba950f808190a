// Stand-in for the runtime's secret values (com.tridium.nre.security): characters of a secret
// (a password) kept apart from strings.
package com.tridium.nre.security;

public final class SecretChars
  implements AutoCloseable
{
  public SecretChars(char[] chars) { this.chars = chars.clone(); }

  /** The characters, copied, or (copy false) taken over as they are. */
  public SecretChars(char[] chars, boolean copy) { this.chars = copy ? chars.clone() : chars; }

  public static SecretChars fromString(String s) { return new SecretChars(s.toCharArray(), false); }

  /** The characters of the bytes decoded; the flag asks to wipe the bytes afterwards. */
  public static SecretChars fromSecretBytes(SecretBytes bytes, java.nio.charset.Charset cs, boolean clear)
  {
    byte[] b = bytes.get();
    java.nio.CharBuffer c = cs.decode(java.nio.ByteBuffer.wrap(b));
    char[] chars = new char[c.remaining()];
    c.get(chars);
    java.util.Arrays.fill(b, (byte)0);
    if (clear) bytes.close();
    return new SecretChars(chars, false);
  }

  public int size() { return chars.length; }

  /** A copy of the characters. */
  public char[] get() { return chars.clone(); }

  /** The characters as a string; the flag asks to wipe the characters afterwards. */
  public String asString(boolean clear)
  {
    String s = new String(chars);
    if (clear) java.util.Arrays.fill(chars, '\0');
    return s;
  }

  /** The characters as UTF-8 bytes. */
  public SecretBytes asSecretBytes()
  {
    java.nio.ByteBuffer b = java.nio.charset.StandardCharsets.UTF_8.encode(java.nio.CharBuffer.wrap(chars));
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    SecretBytes result = new SecretBytes(bytes);
    java.util.Arrays.fill(bytes, (byte)0);
    return result;
  }

  @Override
  public void close() { java.util.Arrays.fill(chars, '\0'); }

  private final char[] chars;
}
