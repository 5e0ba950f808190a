// Stand-in for the runtime's secret values (com.tridium.nre.security): characters of a secret
// (a password) kept apart from strings.
package com.tridium.nre.security;

public final class SecretChars
{
  public SecretChars(char[] chars) { this.chars = chars.clone(); }

  /** A copy of the characters. */
  public char[] get() { return chars.clone(); }

  /** The characters as a string; the flag asks to wipe the characters afterwards. */
  public String asString(boolean clear)
  {
    String s = new String(chars);
    if (clear) java.util.Arrays.fill(chars, '\0');
    return s;
  }

  private final char[] chars;
}
