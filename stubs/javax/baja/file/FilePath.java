// Stand-in for the framework's files (javax.baja.file): the "file:" query of an ord. A body starting
// with "^" is under the station home ("^^" too), any other is a path of the host.
package javax.baja.file;

import javax.baja.naming.OrdQuery;

public class FilePath
  implements OrdQuery
{
  public FilePath(String body) { this.body = body; }

  public String getScheme() { return "file"; }
  public String getBody() { return body; }

  public String toString() { return "file:" + body; }

  /** The path of a child of this path. */
  /** The path of the parent directory, or null at the top. */
  public FilePath getParent()
  {
    String b = body.endsWith("/") ? body.substring(0, body.length() - 1) : body;
    int i = b.lastIndexOf('/');
    return i < 0 ? null : new FilePath(b.substring(0, i));
  }

  public FilePath merge(String name) { return new FilePath(body.endsWith("/") ? body + name : body + '/' + name); }

  public boolean equals(Object o) { return o instanceof FilePath && ((FilePath)o).body.equals(body); }
  public int hashCode() { return body.hashCode(); }

  private final String body;
}
