// Stand-in for the framework's navigation node contract (javax.baja.nav.BINavNode): a node of the nav tree.
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIObject;

public interface BINavNode extends BIObject
{
  String getNavName();
  BOrd getNavOrd();
  default String getNavDisplayName(javax.baja.sys.Context cx) { return getNavName(); }
  default BINavNode[] getNavChildren() { return new BINavNode[0]; }
  default boolean hasNavChildren() { return getNavChildren().length > 0; }
  default javax.baja.sys.BIcon getNavIcon() { return javax.baja.sys.BIcon.std("object.png"); }
  default String getNavDescription(javax.baja.sys.Context cx) { return null; }
  default BINavNode getNavParent() { return null; }
  default BINavNode getNavChild(String name)
  {
    for (BINavNode n : getNavChildren()) if (n.getNavName().equals(name)) return n;
    return null;
  }
  /** The child of that name; throws UnresolvedException when there is none. */
  default BINavNode resolveNavChild(String name)
  {
    BINavNode n = getNavChild(name);
    if (n == null) throw new javax.baja.naming.UnresolvedException(name);
    return n;
  }
  /** Whether the node is shown as a child in the nav tree. */
  default boolean isNavChild() { return true; }
}
