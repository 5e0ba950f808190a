// Stand-in for the framework's spaces (javax.baja.space.BSpace): a named space of objects (such as a
// history database) that is a node of the nav tree; its children are found by nav name.
package javax.baja.space;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSpace extends BObject implements BINavNode
{
  protected BSpace(String navName) { this.navName = navName; }

  /** The node this space hangs under in the nav tree (a session, a host), or null. */
  public BINavNode getNavParent() { return navParent; }
  public void setNavParent(BINavNode parent) { this.navParent = parent; }
  private BINavNode navParent;

  public String getNavName() { return navName; }
  public String getNavDisplayName(Context cx) { return navName; }
  public BOrd getNavOrd() { return BOrd.make(navName + ":"); }
  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  /** The ord of the space within its session. */
  public BOrd getOrdInSession() { return getNavOrd(); }

  /** The session the space is in: its nearest nav ancestor that is one; null when none. */
  public javax.baja.naming.BISession getSession()
  {
    for (BINavNode n = getNavParent(); n != null; n = n.getNavParent())
      if (n instanceof javax.baja.naming.BISession) return (javax.baja.naming.BISession)n;
    return null;
  }

  /** What the context's user may do in the space; the stand-in station grants all. */
  public javax.baja.security.BPermissions getPermissions(Context cx) { return javax.baja.security.BPermissions.all; }
  public javax.baja.category.BCategoryMask getAppliedCategoryMask() { return javax.baja.category.BCategoryMask.NULL; }
  public javax.baja.category.BCategoryMask getCategoryMask() { return javax.baja.category.BCategoryMask.NULL; }

  public boolean canRead(javax.baja.naming.OrdTarget cx) { return true; }
  public boolean canWrite(javax.baja.naming.OrdTarget cx) { return true; }
  public boolean canInvoke(javax.baja.naming.OrdTarget cx) { return true; }

  public BINavNode getNavChild(String name)
  {
    for (BINavNode n : getNavChildren()) if (n.getNavName().equals(name)) return n;
    return null;
  }

  public static final Type TYPE = Sys.loadType(BSpace.class);
  public Type getType() { return TYPE; }

  private final String navName;
}
