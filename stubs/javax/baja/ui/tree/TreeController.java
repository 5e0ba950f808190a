// Stand-in for the UI toolkit's tree controller (javax.baja.ui.tree.TreeController): gesture hooks.
package javax.baja.ui.tree;

import javax.baja.ui.event.BMouseEvent;

public class TreeController
{
  public BTree getTree() { return tree; }
  void setTree(BTree t) { tree = t; }
  protected void nodeDoubleClicked(BMouseEvent e, TreeNode node) {}
  protected void nodePopup(BMouseEvent e, TreeNode node) {}

  private BTree tree;
}
