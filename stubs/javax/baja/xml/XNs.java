// Stand-in for the framework's XML namespace (javax.baja.xml.XNs): a prefix bound to a uri.
package javax.baja.xml;

public class XNs
{
  public XNs(String prefix, String uri) { this.prefix = prefix; this.uri = uri; }

  public String prefix() { return prefix; }
  public String uri() { return uri; }

  public boolean equals(Object o) { return o instanceof XNs && uri.equals(((XNs)o).uri); }
  public int hashCode() { return uri.hashCode(); }
  public String toString() { return uri; }

  private final String prefix;
  private final String uri;
}
