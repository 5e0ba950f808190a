// Stand-in for the framework's diagnostics pages (javax.baja.spy): a spy page writes itself
// as HTML to a SpyWriter; ROOT is the top directory of the pages.
package javax.baja.spy;

public abstract class Spy
  extends SpyPage
{
  /** The top directory of spy pages. */
  public static final SpyDir ROOT = new SpyDir();

  /** Write the page. */
  public abstract void write(SpyWriter out)
    throws Exception;

  /** The title of the page. */
  public String getTitle()
  {
    return getClass().getSimpleName();
  }

  /**
   * Resolve a page path such as "sysManagers/scheduleManager" from ROOT, each segment
   * by its directory's find; null when a segment is not found.
   */
  public static Spy resolve(String path)
  {
    Spy spy = ROOT;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      if (!(spy instanceof SpyDir)) return null;
      spy = ((SpyDir)spy).find(name);
      if (spy == null) return null;
    }
    return spy;
  }
}
