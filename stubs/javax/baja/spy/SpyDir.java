// Stand-in for the framework's diagnostics pages (javax.baja.spy): a page holding named
// child pages; by default it writes a list of links to them.
package javax.baja.spy;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpyDir
  extends Spy
  implements ISpyDir
{
  /** Add (or replace) a child page. */
  public synchronized void add(String name, Spy spy)
  {
    children.put(name, spy);
  }

  /** Remove a child page. */
  public synchronized void remove(String name)
  {
    children.remove(name);
  }

  /** The child page of the given name, or null. */
  public synchronized Spy find(String name)
  {
    return children.get(name);
  }

  /** The names of the child pages, in the order they were added. */
  public synchronized String[] list()
  {
    return children.keySet().toArray(new String[0]);
  }

  @Override
  public void write(SpyWriter out)
    throws Exception
  {
    out.startProps();
    for (String name : list())
      out.prop(name, "<a href='" + out.href(name) + "'>" + name + "</a>");
    out.endProps();
  }

  private final Map<String, Spy> children = new LinkedHashMap<>();
}
