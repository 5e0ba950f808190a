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
  }

  /** The nav node of the selected tree node, or null. */
  public BObject getSelectedObject()
  {
    TreeNode n = getSelection().getNode();
    if (!(n instanceof NavTreeNode)) return null;
    BINavNode nav = ((NavTreeNode)n).getNavNode();
    return nav instanceof BObject ? (BObject)nav : null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavTree.class);
}
