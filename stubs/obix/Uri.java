// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

import java.net.URI;

/** A uri value: an href, absolute or relative to a base. */
public class Uri
  extends Val
{
  public Uri() { element = "uri"; }
  public Uri(String s) { this(); val = s; }
  public Uri(String name, String s) { this(s); setName(name); }

  public String get() { return val; }
  public void set(String s) { val = s; }

  public boolean isAbsolute() { return uri().isAbsolute(); }
  public boolean isRelative() { return !isAbsolute(); }
  public boolean isResolved() { return isAbsolute(); }

  /** This uri, if absolute; else null. */
  public Uri getResolved() { return isAbsolute() ? this : null; }

  /** The host and port, with the scheme: "http://host:port/". */
  public String getAuthority()
  {
    URI u = uri();
    return u.getScheme() + "://" + u.getRawAuthority() + "/";
  }

  public String getPath() { return uri().getRawPath(); }

  /** This uri resolved against the base. */
  public Uri normalize(Uri base)
  {
    if (base == null || isAbsolute()) return this;
    return new Uri(URI.create(base.get()).resolve(uri()).toString());
  }

  /** The uri one level up (ending in a slash). */
  public Uri parent()
  {
    String s = val.endsWith("/") ? val.substring(0, val.length() - 1) : val;
    int i = s.lastIndexOf('/');
    return new Uri(i < 0 ? "" : s.substring(0, i + 1));
  }

  public String encodeVal() { return val; }
  public void decodeVal(String s) { val = s; }

  public boolean equals(Object o) { return o instanceof Uri && String.valueOf(val).equals(String.valueOf(((Uri)o).val)); }
  public int hashCode() { return String.valueOf(val).hashCode(); }

  private URI uri() { return URI.create(val); }

  String val = "";
}
