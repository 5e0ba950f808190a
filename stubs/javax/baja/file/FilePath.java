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
  /** Neither local, station-home, system-home nor user-home absolute. */
  public boolean isRelative() { return getAbsoluteMode() == RELATIVE; }
  public boolean isAbsolute() { return !isRelative(); }

  /** Whether the text is a valid file name: not empty, not "." or "..", and free of separators,
   *  wildcards, quotes, white space and control characters. */
  /** Throw if the text is not a valid file name (isValidName). */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name)) throw new IllegalArgumentException("invalid file name: " + name);
  }

  public static boolean isValidName(String name)
  {
    if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) return false;
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c < ' ' || Character.isWhitespace(c) || "/\\:*?\"<>|".indexOf(c) >= 0) return false;
    }
    return true;
  }

  /** The kind of base the path starts from: one of the constants below. */
  public int getAbsoluteMode()
  {
    if (body.startsWith("//")) return AUTHORITY_ABSOLUTE;
    if (body.startsWith("/")) return LOCAL_ABSOLUTE;
    if (body.startsWith("^^")) return PROTECTED_STATION_HOME_ABSOLUTE;
    if (body.startsWith("^")) return STATION_HOME_ABSOLUTE;
    if (body.startsWith("!")) return SYS_HOME_ABSOLUTE;
    if (body.startsWith("~")) return USER_HOME_ABSOLUTE;
    return RELATIVE;
  }

  /** The base the path starts from ("/", "^", "^^", "!", "~", "//authority/"), "" when relative. */
  public String getAbsoluteBase()
  {
    switch (getAbsoluteMode())
    {
      case AUTHORITY_ABSOLUTE: { int i = body.indexOf('/', 2); return i < 0 ? body + "/" : body.substring(0, i + 1); }
      case LOCAL_ABSOLUTE: return "/";
      case PROTECTED_STATION_HOME_ABSOLUTE: return "^^";
      case STATION_HOME_ABSOLUTE: return "^";
      case SYS_HOME_ABSOLUTE: return "!";
      case USER_HOME_ABSOLUTE: return "~";
      default: return "";
    }
  }

  public static final int RELATIVE = 0;
  public static final int LOCAL_ABSOLUTE = 1;
  public static final int AUTHORITY_ABSOLUTE = 2;
  public static final int STATION_HOME_ABSOLUTE = 3;
  public static final int PROTECTED_STATION_HOME_ABSOLUTE = 4;
  public static final int SYS_HOME_ABSOLUTE = 5;
  public static final int USER_HOME_ABSOLUTE = 6;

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
    while (b.startsWith("^") || b.startsWith("/") || b.startsWith("!") || b.startsWith("~")) b = b.substring(1);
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
    if (i < 0 && b.startsWith("^^") && b.length() > 2) return new FilePath(scheme, "^^");
    if (i < 0 && (b.startsWith("!") || b.startsWith("~") || b.startsWith("^")) && b.length() > 1 && !b.equals("^^")) return new FilePath(scheme, b.substring(0, 1));
    return i < 0 ? null : new FilePath(scheme, b.substring(0, i));
  }

  public FilePath merge(String name) { return new FilePath(scheme, body.isEmpty() || body.endsWith("/") || body.equals("^") || body.equals("^^") || body.equals("!") || body.equals("~") ? body + name : body + '/' + name); }

  public boolean equals(Object o) { return o instanceof FilePath && ((FilePath)o).body.equals(body); }
  public int hashCode() { return body.hashCode(); }

  private final String scheme;
  private final String body;
}
