// Stand-in for the framework's HTTP helpers (com.tridium.net.HttpUtil): percent-encoding of the
// values put into URLs (paths and query strings) and its reverse.
package com.tridium.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class HttpUtil
{
  private HttpUtil() {}

  /** Percent-encode (UTF-8) every character but the unreserved ones: A-Z a-z 0-9 - _ . ~ */
  public static String encodeUrl(String s)
  {
    if (s == null) return null;
    StringBuilder b = new StringBuilder();
    for (byte c : s.getBytes(StandardCharsets.UTF_8))
    {
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~')
        b.append((char)c);
      else
        b.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
    }
    return b.toString();
  }

  /** Decode the %XX escapes (UTF-8) of an encoded value; other characters are kept. */
  public static String decodeUrl(String s)
  {
    if (s == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] in = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < in.length; i++)
    {
      if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0)
      {
        out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
        i += 2;
      }
      else out.write(in[i]);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
