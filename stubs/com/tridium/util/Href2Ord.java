// Stand-in for the framework's utilities (com.tridium.util.Href2Ord): turns the links (hrefs) of a
// document shown from an ord into ords: a relative link names a file beside the document.
package com.tridium.util;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;

public class Href2Ord
{
  public Href2Ord(BOrd base) { this.base = base; }

  /** Whether the link is written as an ord already (it starts with a scheme, "station:", "file:" ...). */
  public boolean isAlreadyOrd(String href) { return href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"); }

  /**
   * The ord of the link: the base ord with its last file query moved to the link's path (".."
   * going up a folder, a leading "/" from the file space's root); a base with no file query
   * gives the link as it is.
   */
  public BOrd hrefToOrd(String href)
  {
    String path = href;
    int cut = path.indexOf('#');
    if (cut >= 0) path = path.substring(0, cut);
    cut = path.indexOf('?');
    if (cut >= 0) path = path.substring(0, cut);
    OrdQuery[] queries = base.parse();
    for (int i = queries.length - 1; i >= 0; i--)
    {
      if (!(queries[i] instanceof FilePath)) continue;
      FilePath file = (FilePath)queries[i];
      String body;
      if (path.startsWith("/")) body = path;
      else
      {
        FilePath dir = file.getParent();
        body = dir == null ? "" : dir.getBody();
        for (String name : path.split("/"))
        {
          if (name.isEmpty() || name.equals(".")) continue;
          if (name.equals("..")) { int s = body.lastIndexOf('/'); body = s < 0 ? body : body.substring(0, s); continue; }
          body = body.isEmpty() || body.endsWith("/") ? body + name : body + "/" + name;
        }
      }
      queries[i] = new FilePath(file.getScheme(), body);
      return BOrd.make(queries, 0, i + 1);
    }
    return BOrd.make(href);
  }

  private final BOrd base;
}
