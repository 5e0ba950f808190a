// Stand-in for the UI toolkit's tree selection (javax.baja.ui.tree.TreeSelection): the selected nodes.
package javax.baja.ui.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeSelection
{
  public TreeNode[] getNodes() { return nodes.toArray(new TreeNode[0]); }
  public TreeNode getNode() { return nodes.isEmpty() ? null : nodes.get(0); }
  public boolean isEmpty() { return nodes.isEmpty(); }
  public boolean isSelected(TreeNode n) { return nodes.contains(n); }
  public void select(TreeNode n) { if (!multiple) nodes.clear(); if (!nodes.contains(n)) nodes.add(n); updateTree(); }
  public void deselect(TreeNode n) { nodes.remove(n); updateTree(); }
  public void deselectAll() { nodes.clear(); updateTree(); }
  /** Called when the selection changed: the tree is shown again. */
  public void updateTree() { if (tree != null) tree.relayout(); }
  BTree tree;
  public void setMultiple(boolean m) { multiple = m; }

  private final List<TreeNode> nodes = new ArrayList<>();
  private boolean multiple;
}
