// Stand-in for the UI toolkit's tree model (javax.baja.ui.tree.TreeModel): the roots of a tree.
package javax.baja.ui.tree;

public abstract class TreeModel
{
  public abstract int getRootCount();
  public abstract TreeNode getRoot(int index);

  public BTree getTree() { return tree; }
  void setTree(BTree t) { tree = t; }
  public void updateTree() { if (tree != null) tree.relayout(); }

  private BTree tree;
}
