// Stand-in for the framework's nav files (javax.baja.nav): the tree of a user's nav file, read by
// NavFileDecoder. Each node has a name, a display name, a description, an ord and an icon.
package javax.baja.nav;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNavFileSpace
  extends BObject
{
  public BNavFileSpace(Node root) { this.root = root; }

  public BINavNode getRootNode() { return root; }

  /** The node of the nav file whose ord is the given one; null when none is. */
  public BINavNode lookup(BOrd ord) { return lookup(root, ord.toString()); }
  private static BINavNode lookup(Node node, String ord)
  {
    if (node == null) return null;
    if (node.ord != null && node.ord.toString().equals(ord)) return node;
    for (Node kid : node.kids) { BINavNode n = lookup(kid, ord); if (n != null) return n; }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavFileSpace.class);

  private final Node root;

  /** One node of the nav file. */
  public static class Node
    extends BObject
    implements BINavNode
  {
    public Node(String name, String displayName, String description, BOrd ord, BIcon icon)
    {
      this.name = name; this.displayName = displayName; this.description = description; this.ord = ord; this.icon = icon;
    }

    public void addChild(Node kid) { kids.add(kid); kid.parent = this; }

    public String getNavName() { return name; }
    public BOrd getNavOrd() { return ord; }
    public String getNavDisplayName(Context cx) { return displayName; }
    public String getNavDescription(Context cx) { return description; }
    public BIcon getNavIcon() { return icon; }
    public BINavNode[] getNavChildren() { return kids.toArray(new BINavNode[0]); }
    public BINavNode getNavParent() { return parent; }

    public Type getType() { return NODE_TYPE; }

    private final String name, displayName, description;
    private final BOrd ord;
    private final BIcon icon;
    private final List<Node> kids = new ArrayList<>();
    private Node parent;
  }
  static final Type NODE_TYPE = Sys.loadType(Node.class);
}
