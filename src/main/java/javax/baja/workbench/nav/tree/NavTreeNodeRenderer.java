/*
 * Paints nav tree nodes and casts every node it is given to NavTreeNode. A node with a pending
 * move is drawn in gray text. A node under a drag gets the theme's drop-OK colours in both normal
 * and selected states. Icons come from the node itself, and all other cases fall back to the base
 * renderer.
 */
package javax.baja.workbench.nav.tree;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.space.BISpaceNode;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeNodeRenderer;

public class NavTreeNodeRenderer
  extends TreeNodeRenderer
{
  
  public BBrush getForeground(TreeNode node)
  {
    final NavTreeNode n = (NavTreeNode)node;
    // This check runs before the drag check, so a node that is both pending a move and under a
    // drag shows gray rather than the drop colour.
    if (n.getNavNode() instanceof BISpaceNode && ((BISpaceNode)n.getNavNode()).isPendingMove()) 
      return cutFg;
    
    if (n.isDragOver) return Theme.widget().getDropOkForeground();
    return super.getForeground(node);
  }
  
  public BImage getIcon(TreeNode node)
  {
    final NavTreeNode n = (NavTreeNode)node;
    return n.getIcon();
  }
  
  public BBrush getBackground(TreeNode node)
  {
    NavTreeNode n = (NavTreeNode)node;
    if (n.isDragOver) return Theme.widget().getDropOkBackground();
    return super.getBackground(node);
  }
  
  public BBrush getSelectionForeground(TreeNode node)
  {
    NavTreeNode n = (NavTreeNode)node;
    if (n.isDragOver) return Theme.widget().getDropOkForeground();
    return super.getSelectionForeground(node);   
  } 
  
  public BBrush getSelectionBackground(TreeNode node)
  {
    NavTreeNode n = (NavTreeNode)node;
    if (n.isDragOver) return Theme.widget().getDropOkBackground();
    return super.getSelectionBackground(node);   
  }
  
  /**
   * Mid-gray, 100 on each RGB channel, shared by all renderer instances.
   */
  static final BBrush cutFg = BColor.make(100,100,100).toBrush();

}
