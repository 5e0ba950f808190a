package javax.baja.workbench.nav.tree;

import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;

/**
 * NavTreeController is the controller of a nav tree: a double click on a
 * node expands or collapses it; subclasses act on the node instead.
 */
public class NavTreeController
  extends TreeController
{
  @Override
  public void nodeDoubleClicked(BMouseEvent event, TreeNode node)
  {
    if (node != null) getTree().setExpanded(node, !node.isExpanded());
  }
}
