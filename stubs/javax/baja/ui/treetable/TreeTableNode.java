// Stand-in for the UI toolkit's tree table node (javax.baja.ui.treetable.TreeTableNode): one node of
// a tree table model, a root (made on the model) or the child of another node.
package javax.baja.ui.treetable;

import javax.baja.gx.BImage;

public abstract class TreeTableNode
{
  public TreeTableNode(TreeTableModel model) { this.model = model; }
  public TreeTableNode(TreeTableNode parent) { this.model = parent.model; this.parent = parent; }

  public TreeTableModel getModel() { return model; }
  public TreeTableNode getParent() { return parent; }
  public int getDepth() { return parent == null ? 0 : parent.getDepth() + 1; }

  public abstract int getChildCount();
  public abstract TreeTableNode getChild(int index);
  public boolean hasChildren() { return getChildCount() > 0; }
  public boolean isGroup() { return false; }

  public Object getSubject() { return this; }
  public Object getValueAt(int col) { return null; }
  public BImage getIcon() { return null; }

  public boolean isExpanded() { return expanded; }
  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
    model.updateTable();
  }

  final TreeTableModel model;
  TreeTableNode parent;
  boolean expanded;
}
