// Stand-in for the framework's nav container (javax.baja.nav.BNavContainer): a node of the nav tree
// that holds other nodes by nav name; and the filter of nav children down to the ones the user of a
// context may read.
package javax.baja.nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.security.BIProtected;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNavContainer
  extends BObject
  implements BINavNode
{
  public BNavContainer(String navName) { this.navName = navName; }

  public String getNavName() { return navName; }
  public BOrd getNavOrd() { return BOrd.make("nav:" + navName); }
  public BINavNode getNavParent() { return navParent; }

  public synchronized BINavNode[] getNavChildren() { return kids.values().toArray(new BINavNode[0]); }
  public synchronized BINavNode getNavChild(String name) { return kids.get(name); }

  /** Add the node as a child (replacing a child of the same nav name). */
  public synchronized void addNavChild(BINavNode node)
  {
    kids.put(node.getNavName(), node);
    if (node instanceof BNavContainer) ((BNavContainer)node).navParent = this;
  }

  public synchronized void removeNavChild(BINavNode node) { kids.remove(node.getNavName()); }

  /** The nodes that are not protected or whose permissions give the context operator read. */
  public static BINavNode[] filter(BINavNode[] nodes, Context cx)
  {
    List<BINavNode> kept = new ArrayList<>();
    for (BINavNode n : nodes)
      if (!(n instanceof BIProtected) || ((BIProtected) n).getPermissions(cx).hasOperatorRead()) kept.add(n);
    return kept.toArray(new BINavNode[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainer.class);

  private final String navName;
  private BINavNode navParent;
  private final Map<String, BINavNode> kids = new LinkedHashMap<>();
}
