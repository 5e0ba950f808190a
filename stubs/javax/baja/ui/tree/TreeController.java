// Stand-in for the UI toolkit's tree controller (javax.baja.ui.tree.TreeController): gesture hooks;
// the popup gesture opens the popup menu of the selected nodes.
package javax.baja.ui.tree;

import javax.baja.ui.event.BMouseEvent;

public class TreeController
{
  public BTree getTree() { return tree; }
  public TreeSelection getSelection() { return tree.getSelection(); }
  void setTree(BTree t) { tree = t; }
  /** A double click on a node is its select action. */
  protected void nodeDoubleClicked(BMouseEvent e, TreeNode node) { doSelectAction(node, e.getX(), e.getY()); }
  protected void nodePopup(BMouseEvent e, TreeNode node) {}
  /** Told when a node is expanded or collapsed. */
  public void expanded(TreeNode node) {}
  public void collapsed(TreeNode node) {}

  /** A press on a node's row selects the node; a double click on it is then the node's double click. */
  public void mousePressed(BMouseEvent e)
  {
    TreeNode n = tree.yToTreeNode(e.getY());
    mouseSelection(n, e);
    if (e.isPopupTrigger()) popup(e, n);
    else if (n != null && e.getClickCount() >= 2) nodeDoubleClicked(e, n);
  }
  /** Selects the node (none clears the selection) and tells the tree its selection changed. */
  protected void mouseSelection(TreeNode target, BMouseEvent e)
  {
    TreeSelection s = tree.getSelection();
    s.deselectAll();
    if (target != null) s.select(target);
    tree.fire(BTree.selectionModified, null, null);
  }
  /** A node was activated (double-clicked): it is expanded or collapsed. */
  protected void doSelectAction(TreeNode target, double x, double y) { tree.toggleExpanded(target); tree.fire(BTree.actionPerformed, null, null); }
  /** The popup menu for the nodes (the subject); none by default. */
  protected javax.baja.ui.BMenu makePopup(TreeSubject subject) { return null; }
  /** The popup gesture: the popup menu of the selected nodes is opened, then the node is told. */
  protected void popup(BMouseEvent e, TreeNode target)
  {
    javax.baja.ui.BMenu menu = makePopup(new TreeSubject(tree, tree.getSelection().getNodes(), target));
    if (menu != null) menu.open(tree, e.getX(), e.getY());
    nodePopup(e, target);
  }

  private BTree tree;
}
