package com.tridium.videoDriver.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of a WWW-Authenticate header such as
 * {@code Digest realm="cam", nonce="abc", qop="auth", algorithm=MD5} into a map
 * (realm, nonce, qop, algorithm, opaque, ...), quotes removed.
 */
public final class AuthHeaderParser
{
  private AuthHeaderParser() {}

  public static Map<String, String> parseWWWAuthHeader(String header)
  {
    Map<String, String> params = new HashMap<>();
    String s = header.trim();
    int sp = s.indexOf(' ');
    if (sp > 0 && s.substring(0, sp).indexOf('=') < 0) s = s.substring(sp + 1);   // the scheme
    int i = 0, n = s.length();
    while (i < n)
    {
      while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
      int eq = s.indexOf('=', i);
      if (eq < 0) break;
      String name = s.substring(i, eq).trim();
      i = eq + 1;
      String value;
      if (i < n && s.charAt(i) == '"')
      {
        int end = s.indexOf('"', i + 1);
        if (end < 0) end = n;
        value = s.substring(i + 1, end);
        i = end + 1;
      }
      else
      {
        int end = s.indexOf(',', i);
        if (end < 0) end = n;
        value = s.substring(i, end).trim();
        i = end;
      }
      params.put(name, value);
    }
    return params;
  }
}
