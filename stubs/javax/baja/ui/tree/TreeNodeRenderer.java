// Stand-in for the UI toolkit's tree node renderer (javax.baja.ui.tree.TreeNodeRenderer): brushes and
// icons of nodes; nothing is painted.
package javax.baja.ui.tree;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;

public class TreeNodeRenderer
{
  public BTree getTree() { return tree; }
  void setTree(BTree t) { tree = t; }
  public BBrush getForeground(TreeNode node) { return BBrush.NULL; }
  public BBrush getBackground(TreeNode node) { return BBrush.NULL; }
  public BBrush getSelectionForeground(TreeNode node) { return BBrush.NULL; }
  public BBrush getSelectionBackground(TreeNode node) { return BBrush.NULL; }
  public BImage getIcon(TreeNode node) { return node.getIcon(); }
  public String getText(TreeNode node) { return node.getText(); }
  /** Width of the node's icon and text. */
  public double getWidth(TreeNode node) { return 20 + getText(node).length() * 7; }
  public double getHeight() { return BTree.ROW_HEIGHT; }
  /** Paints the node's text at the point. */
  public void paintNode(javax.baja.gx.Graphics g, TreeNode node, double x, double y)
  {
    g.setBrush(getForeground(node));
    g.drawString(getText(node), x + 20, y + getHeight() - 4);
  }

  private BTree tree;
}
