// Stand-in for the station's web framework (javax.baja.web.authn): an HTTP authentication header value,
// "<scheme> key=value, key=value", parsed and written back.
package javax.baja.web.authn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class AuthMessage
{
  private AuthMessage(String scheme) { this.scheme = scheme; }

  /** Parses a header value; throws IllegalArgumentException when it is not of that form. */
  public static AuthMessage decodeFromString(String s)
  {
    if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("empty auth message");
    s = s.trim();
    int sp = s.indexOf(' ');
    AuthMessage m = new AuthMessage(sp < 0 ? s : s.substring(0, sp));
    if (sp < 0) return m;
    for (String part : s.substring(sp + 1).split(","))
    {
      part = part.trim();
      if (part.isEmpty()) continue;
      int eq = part.indexOf('=');
      if (eq <= 0) throw new IllegalArgumentException("not a parameter: " + part);
      m.params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    return m;
  }

  public String getScheme() { return scheme; }
  public String getParameter(String key) { return params.get(key); }
  public void setParameter(String key, String value) { params.put(key, value); }

  public String encodeToString()
  {
    StringJoiner j = new StringJoiner(", ");
    for (Map.Entry<String, String> e : params.entrySet()) j.add(e.getKey() + "=" + e.getValue());
    return params.isEmpty() ? scheme : scheme + " " + j;
  }

  private final String scheme;
  private final Map<String, String> params = new LinkedHashMap<>();
}
