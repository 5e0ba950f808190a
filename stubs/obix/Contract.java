// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

import java.util.ArrayList;

/** A contract list: the space separated uris of an "is", "in", "out" or "of" attribute. */
public class Contract
{
  public Contract(String list)
  {
    for (String s : list.trim().split("\\s+")) if (!s.isEmpty()) uris.add(new Uri(s));
  }

  public Contract(Uri[] list) { for (Uri u : list) uris.add(u); }

  public int size() { return uris.size(); }
  public Uri get(int i) { return uris.get(i); }

  /** The first uri, or null. */
  public Uri primary() { return uris.isEmpty() ? null : uris.get(0); }

  public boolean contains(Uri u) { return uris.contains(u); }

  public String toString()
  {
    StringBuilder b = new StringBuilder();
    for (Uri u : uris) b.append(b.length() == 0 ? "" : " ").append(u.get());
    return b.toString();
  }

  private final ArrayList<Uri> uris = new ArrayList<>();
}
