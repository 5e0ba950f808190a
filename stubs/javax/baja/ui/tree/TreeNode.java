// Stand-in for the UI toolkit's tree node (javax.baja.ui.tree.TreeNode): a node of a tree model with
// children, text, icon and an expanded state.
package javax.baja.ui.tree;

import javax.baja.gx.BImage;

public abstract class TreeNode
{
  public TreeNode(TreeModel model, TreeNode parent) { this.model = model; this.parent = parent; }

  public TreeModel getModel() { return model; }
  public TreeNode getParent() { return parent; }
  public abstract int getChildCount();
  public abstract TreeNode getChild(int index);
  public abstract String getText();
  public BImage getIcon() { return null; }
  public boolean isExpanded() { return expanded; }
  public void setExpanded(boolean v) { expanded = v; }
  public boolean hasChildren() { return getChildCount() > 0; }
  @Override public String toString() { return getText(); }

  private final TreeModel model;
  private final TreeNode parent;
  private boolean expanded;
}
