// Stand-in for the framework's files (javax.baja.file): the "file:" query of an ord. A body starting
// with "^" is under the station home ("^^" too), any other is a path of the host.
package javax.baja.file;

import javax.baja.naming.OrdQuery;

public class FilePath
  implements OrdQuery
{
  public FilePath(String body) { this("file", body); }

  /** A path of another scheme's body (such as "history:"). */
  public FilePath(String scheme, String body) { this.scheme = scheme; this.body = body; }

  public String getScheme() { return scheme; }

  /** "/a/b": absolute on the host. */
  public boolean isLocalAbsolute() { return body.startsWith("/"); }
  /** "^a": under the station home. */
  public boolean isAuthorityAbsolute() { return body.startsWith("//"); }
  public boolean isProtectedStationHomeAbsolute() { return body.startsWith("^^"); }
  public boolean isStationHomeAbsolute() { return body.startsWith("^"); }
  /** Under the installation's home folder ("!"). */
  public boolean isSysHomeAbsolute() { return body.startsWith("!"); }
  /** Under the user's home folder ("~"). */
  public boolean isUserHomeAbsolute() { return body.startsWith("~"); }
  /** Neither local nor station-home absolute. */
  public boolean isRelative() { return !isLocalAbsolute() && !isStationHomeAbsolute(); }

  /** The number of leading ".." names. */
  public int getBackupDepth()
  {
    int n = 0;
    for (String s : allNames()) { if (s.equals("..")) n++; else break; }
    return n;
  }

  /** The names of the path, without leading ".." names. */
  public String[] getNames()
  {
    String[] all = allNames();
    int b = getBackupDepth();
    return java.util.Arrays.copyOfRange(all, b, all.length);
  }
  public int depth() { return getNames().length; }
  public String nameAt(int i) { return getNames()[i]; }

  private String[] allNames()
  {
    String b = body;
    while (b.startsWith("^") || b.startsWith("/")) b = b.substring(1);
    java.util.List<String> names = new java.util.ArrayList<>();
    for (String s : b.split("/")) if (!s.isEmpty()) names.add(s);
    return names.toArray(new String[0]);
  }

  /** This path with the other appended: an absolute other replaces it, a relative one is added. */
  public FilePath merge(FilePath other)
  {
    if (!other.isRelative()) return new FilePath(scheme, other.body);
    FilePath p = this;
    String[] names = other.allNames();
    for (String n : names) p = n.equals("..") ? (p.getParent() == null ? p : p.getParent()) : p.merge(n);
    return p;
  }
  /** The last name of the path. */
  public String getName() { String[] n = getNames(); return n.length == 0 ? "" : n[n.length - 1]; }

  public String getBody() { return body; }

  /** The authority of an authority-absolute path ("//auth/a"), else null. */
  public String getAuthority()
  {
    if (!isAuthorityAbsolute()) return null;
    int i = body.indexOf('/', 2);
    return i < 0 ? body.substring(2) : body.substring(2, i);
  }

  public String toString() { return scheme + ":" + body; }

  /** The path of a child of this path. */
  /** The path of the parent directory, or null at the top. */
  public FilePath getParent()
  {
    String b = body.endsWith("/") ? body.substring(0, body.length() - 1) : body;
    int i = b.lastIndexOf('/');
    return i < 0 ? null : new FilePath(scheme, b.substring(0, i));
  }

  public FilePath merge(String name) { return new FilePath(scheme, body.isEmpty() || body.endsWith("/") || body.equals("^") ? body + name : body + '/' + name); }

  public boolean equals(Object o) { return o instanceof FilePath && ((FilePath)o).body.equals(body); }
  public int hashCode() { return body.hashCode(); }

  private final String scheme;
  private final String body;
}
