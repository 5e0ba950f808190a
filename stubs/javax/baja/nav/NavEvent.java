// Stand-in for the framework's nav tree (javax.baja.nav.NavEvent): a node was added, removed or
// renamed under the parent of the ord.
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;

public class NavEvent
{
  public static final int ADDED = 0, REMOVED = 1, RENAMED = 2;

  public static NavEvent makeAdded(BOrd parent, String name, Context cx) { return new NavEvent(ADDED, parent, name, null, cx); }
  public static NavEvent makeRemoved(BOrd parent, String name, Context cx) { return new NavEvent(REMOVED, parent, name, null, cx); }
  public static NavEvent makeRenamed(BOrd parent, String name, String oldName, Context cx) { return new NavEvent(RENAMED, parent, name, oldName, cx); }

  public static NavEvent makeAdded(BINavNode parent, String name, Context cx) { return makeAdded(parent.getNavOrd(), name, cx); }
  public static NavEvent makeRemoved(BINavNode parent, String name, Context cx) { return makeRemoved(parent.getNavOrd(), name, cx); }
  public static NavEvent makeRenamed(BINavNode parent, String name, String oldName, Context cx) { return makeRenamed(parent.getNavOrd(), name, oldName, cx); }

  private NavEvent(int id, BOrd parent, String name, String oldName, Context cx)
  {
    this.id = id; this.parent = parent; this.name = name; this.oldName = oldName; this.cx = cx;
  }

  public int getId() { return id; }
  public BOrd getParentOrd() { return parent; }
  /** The parent node when the event carries one; the stand-in's events carry only its ord. */
  public BINavNode getParent() { return null; }
  public String getNewChildName() { return name; }
  public String getOldChildName() { return oldName == null ? name : oldName; }
  public Context getContext() { return cx; }
  /** The facets of the event's context (none when it has no context). */
  public javax.baja.sys.BFacets getFacets() { return cx == null || cx.getFacets() == null ? javax.baja.sys.BFacets.NULL : cx.getFacets(); }

  private final int id;
  private final BOrd parent;
  private final String name, oldName;
  private final Context cx;
}
