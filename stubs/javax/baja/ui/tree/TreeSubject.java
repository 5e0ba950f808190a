// Stand-in for the UI toolkit's tree command subject (javax.baja.ui.tree.TreeSubject).
package javax.baja.ui.tree;

public class TreeSubject
{
  public TreeSubject(BTree tree, TreeNode[] nodes, TreeNode activeNode)
  {
    this.tree = tree;
    this.nodes = nodes.clone();
    this.activeNode = activeNode;
  }

  public BTree getTree() { return tree; }
  public int size() { return nodes.length; }
  public TreeNode get(int i) { return nodes[i]; }
  public TreeNode getActiveNode() { return activeNode; }

  private final BTree tree;
  private final TreeNode[] nodes;
  private final TreeNode activeNode;
}
