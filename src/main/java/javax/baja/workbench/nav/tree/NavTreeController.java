package javax.baja.workbench.nav.tree;

import javax.baja.sys.BObject;
import javax.baja.ui.BMenu;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * NavTreeController is the controller of a nav tree: a double click on a
 * node expands or collapses it; subclasses act on the node instead.  The
 * popup of a node is the menu its nav menu agent makes.
 */
public class NavTreeController
  extends TreeController
{
  @Override
  public void nodeDoubleClicked(BMouseEvent event, TreeNode node)
  {
    if (node != null) getTree().setExpanded(node, !node.isExpanded());
  }

  @Override
  protected BMenu makePopup(TreeSubject subject)
  {
    TreeNode node = subject.getActiveNode() != null ? subject.getActiveNode() : subject.size() > 0 ? subject.get(0) : null;
    if (!(node instanceof NavTreeNode) || !(((NavTreeNode)node).getNavNode() instanceof BObject)) return null;
    BObject target = (BObject)((NavTreeNode)node).getNavNode();
    return BNavMenuAgent.makeFor(target).makeMenu(getTree(), target);
  }
}
