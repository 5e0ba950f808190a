/*
 * Tree subject tied to a BNavTree; the two-argument constructor passes a null active node.
 */
package javax.baja.workbench.nav.tree;

import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;

/**
 * NavTreeSubject is a TreeSubject for a BNavTree.
 *
 */
public class NavTreeSubject
  extends TreeSubject
{

  public NavTreeSubject(BNavTree tree, TreeNode[] nodes)
  {
    this(tree, nodes, null);
  }
  
  public NavTreeSubject(BNavTree tree, TreeNode[] nodes, TreeNode activeNode)
  {
    super(tree, nodes, activeNode);
  }

}
