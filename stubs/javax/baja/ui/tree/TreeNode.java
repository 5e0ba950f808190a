// Stand-in for the UI toolkit's tree node (javax.baja.ui.tree.TreeNode): a node of a tree model with
// children, text, icon and an expanded state.
package javax.baja.ui.tree;

import javax.baja.gx.BImage;

public abstract class TreeNode
{
  public TreeNode(TreeModel model, TreeNode parent) { this.model = model; this.parent = parent; }
  /** A root node of the model. */
  public TreeNode(TreeModel model) { this(model, null); }
  /** A child node of the parent, in the parent's model. */
  public TreeNode(TreeNode parent) { this(parent.getModel(), parent); }

  public TreeModel getModel() { return model; }
  public TreeNode getParent() { return parent; }
  public abstract int getChildCount();
  public abstract TreeNode getChild(int index);
  public abstract String getText();
  public BImage getIcon() { return null; }
  public boolean isExpanded() { return expanded; }
  public void setExpanded(boolean v) { expanded = v; }
  public boolean hasChildren() { return getChildCount() > 0; }
  /** The nodes from the root down to this one. */
  public TreeNode[] getPathFromRoot()
  {
    java.util.LinkedList<TreeNode> path = new java.util.LinkedList<>();
    for (TreeNode n = this; n != null; n = n.getParent()) path.addFirst(n);
    return path.toArray(new TreeNode[0]);
  }
  /** Selects or deselects the node in its tree. */
  public void setSelected(boolean v)
  {
    BTree t = model == null ? null : model.getTree();
    if (t == null) return;
    if (v) t.getSelection().select(this); else t.getSelection().deselect(this);
  }
  @Override public String toString() { return getText(); }

  /** The node's row bounds, as the tree laid them out. */
  public double getX() { return x; }
  public double getY() { return y; }
  public double getHeight() { return height; }
  void layout(double x, double y, double height) { this.x = x; this.y = y; this.height = height; }
  /** Whether the point is on the node's expander (nodes with children only). */
  public boolean inExpander(double px, double py)
  {
    return hasChildren() && px >= x && px < x + com.tridium.ui.theme.Theme.tree().getExpanderWidth() && py >= y && py < y + height;
  }
  /** Whether the point is on the node's icon and text, right of the expander. */
  public boolean isSelection(double px, double py)
  {
    return px >= x + com.tridium.ui.theme.Theme.tree().getExpanderWidth() && py >= y && py < y + height;
  }
  private double x, y, height;
  int depth;

  private final TreeModel model;
  private final TreeNode parent;
  private boolean expanded;
}
