package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.TreeNode;

public class DefaultNavTreeModel
 extends NavTreeModel
{

  public DefaultNavTreeModel(BINavNode rootNavNode)
  {
    this.root = new NavTreeNode(this, null, rootNavNode);
  }

  /**
   * Return the nav node backing the root of this tree.
   */
  public BINavNode getRootNavNode()
  {
    return root.navNode;
  }

  /**
   * Set whether or not the root node should be visible
   * in the tree widget.  By default this is not visible.
   */
  public void setRootVisible(boolean b)
  {
    this.rootVisible = b;
  }

  /**
   * Return whether the root node is visible in the tree widget.
   */
  public boolean getRootVisible()
  {
    return rootVisible;
  }

  /**
   * rootCount model method.
   */
  public int getRootCount()
  {
    // A visible root shows as the single top row; otherwise the root's children become the
    // top-level rows.
    return (rootVisible) ? 1 : root.getChildCount();
  }
  
  /**
   * getRoot model method.
   */
  public TreeNode getRoot(int index)
  {
    // When the root is visible the index is ignored and the root itself is returned.
    return rootVisible ? root : root.getChild(index);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private NavTreeNode root;
  private boolean rootVisible = false;
}
