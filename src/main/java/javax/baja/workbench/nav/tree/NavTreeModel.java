package javax.baja.workbench.nav.tree;

import javax.baja.naming.BOrd;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

/**
 * NavTreeModel is a tree model of nav nodes; lookup finds the loaded
 * node of a nav ord.
 */
public abstract class NavTreeModel
  extends TreeModel
{
  /** The loaded node whose nav ord is the ord, or null. */
  public NavTreeNode lookup(BOrd navOrd)
  {
    for (int i = 0; i < getRootCount(); ++i)
    {
      NavTreeNode n = lookup((NavTreeNode)getRoot(i), "" + navOrd);
      if (n != null) return n;
    }
    return null;
  }

  NavTreeNode lookup(NavTreeNode node, String ord)
  {
    if (("" + node.getNavNode().getNavOrd()).equals(ord)) return node;
    if (node.kids == null) return null;
    for (TreeNode kid : node.kids)
    {
      NavTreeNode n = lookup((NavTreeNode)kid, ord);
      if (n != null) return n;
    }
    return null;
  }
}
