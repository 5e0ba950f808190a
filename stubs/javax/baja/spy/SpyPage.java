// Stand-in for the framework's diagnostics pages (javax.baja.spy): a page that writes itself as HTML
// to a SpyWriter and has a title.
package javax.baja.spy;

public abstract class SpyPage
{
  /** Write the page. */
  public abstract void write(SpyWriter out)
    throws Exception;

  /** The title of the page. */
  public String getTitle() { return getClass().getSimpleName(); }
}
