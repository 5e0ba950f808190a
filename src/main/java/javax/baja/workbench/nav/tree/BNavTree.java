package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;

/**
 * BNavTree is the tree of the nav nodes under a root nav node.
 */
public class BNavTree
  extends BTree
{
  public BNavTree() {}

  public BNavTree(BINavNode root)
  {
    this(new DefaultNavTreeModel(root));
  }

  public BNavTree(NavTreeModel model)
  {
    super(model);
    setNodeRenderer(new NavTreeNodeRenderer());
    setController(new NavTreeController());
  }

  /** The nav node of the selected tree node, or null. */
  public BObject getSelectedObject()
  {
    TreeNode n = getSelection().getNode();
    if (!(n instanceof NavTreeNode)) return null;
    BINavNode nav = ((NavTreeNode)n).getNavNode();
    return nav instanceof BObject ? (BObject)nav : null;
  }

  /** A read only tree offers no editing of its nav nodes. */
  public void setReadonly(boolean readonly) { this.readonly = readonly; }
  public boolean isReadonly() { return readonly; }

  /**
   * Expand the tree down to the nav node the ord resolves to (relative to the base), and select
   * that node.
   */
  public void expandToOrd(BObject base, javax.baja.naming.BOrd ord)
  {
    BObject target = ord.resolve(base).get();
    String path = target instanceof BINavNode ? String.valueOf(((BINavNode)target).getNavOrd()) : null;
    if (path == null || getModel() == null) return;
    for (int i = 0; i < getModel().getRootCount(); i++)
    {
      TreeNode n = expandTo(getModel().getRoot(i), path);
      if (n != null) { getSelection().select(n); scrollNodeToVisible(n); return; }
    }
  }

  /** Expand the nodes above the node, so that it is shown. */
  public void expandToNode(TreeNode node)
  {
    for (TreeNode p = node.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
    scrollNodeToVisible(node);
  }

  private TreeNode expandTo(TreeNode node, String path)
  {
    if (!(node instanceof NavTreeNode)) return null;
    String own = String.valueOf(((NavTreeNode)node).getNavNode().getNavOrd());
    if (own.equals(path)) return node;
    if (!path.startsWith(own)) return null;
    node.setExpanded(true);
    for (int i = 0; i < node.getChildCount(); i++)
    {
      TreeNode n = expandTo(node.getChild(i), path);
      if (n != null) return n;
    }
    return null;
  }

  private boolean readonly;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavTree.class);
}
