// Stand-in for the framework's diagnostics pages (javax.baja.spy): a spy page writes itself
// as HTML to a SpyWriter; ROOT is the top directory of the pages.
package javax.baja.spy;

public abstract class Spy
  extends SpyPage
{
  /**
   * The top directory of spy pages: with the pages that the modules declare (the resources
   * "module-spies.txt", "<page name> <page class>" a line), added on first use.
   */
  public static final SpyDir ROOT = new SpyDir()
  {
    public synchronized Spy find(String name) { declared(); return super.find(name); }
    public synchronized String[] list() { declared(); return super.list(); }
    private void declared()
    {
      if (declared) return;
      declared = true;
      add("sysManagers", com.tridium.sys.Nre.spySysManagers);   // the runtime's own, whatever has loaded
      for (String[] f : com.tridium.sys.registry.ModuleIndex.declared("module-spies.txt"))
      {
        if (super.find(f[0]) != null) continue;
        try { add(f[0], (Spy)Class.forName(f[1]).getDeclaredConstructor().newInstance()); }
        catch (ReflectiveOperationException | LinkageError ignore) {}
      }
    }
    private boolean declared;
  };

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
