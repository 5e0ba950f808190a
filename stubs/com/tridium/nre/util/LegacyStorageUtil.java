// Stand-in for the framework's runtime utilities (com.tridium.nre.util): the obfuscated form older
// platforms store a password in: the base64 of its UTF-8 bytes, each XORed with the key byte.
package com.tridium.nre.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class LegacyStorageUtil
{
  private LegacyStorageUtil() {}

  public static String encode(String text, int key)
  {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < b.length; i++) b[i] ^= (byte)key;
    return Base64.getEncoder().encodeToString(b);
  }

  /** The text of the form stored with the default key. */
  public static String decode(String encoded) { return decode(encoded, 0); }

  public static String decode(String encoded, int key)
  {
    byte[] b = Base64.getDecoder().decode(encoded);
    for (int i = 0; i < b.length; i++) b[i] ^= (byte)key;
    return new String(b, StandardCharsets.UTF_8);
  }
}
