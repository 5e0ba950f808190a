/*
 * Abstract tree node whose subclasses supply text, icon, link and children. The base class builds
 * leaf tests, child lookup and ancestor navigation from the child accessors and the parent
 * reference.
 */
package javax.baja.hx.tree;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;

public abstract class TreeNode
{
  public TreeNode(TreeModel model, TreeNode parent)
  {
    this.model  = model;
    this.parent = parent;
  }
  
  /**
   * The parent stays null, so this node acts as a root for ancestor walks.
   */
  public TreeNode(TreeModel model)
  {
    this.model  = model;
  }

  /**
   * The model field stays null with this constructor.
   */
  public TreeNode(TreeNode parent)
  {
    this.parent = parent;
  }
  
  public abstract String getText(Context cx);
  public abstract BImage getIcon();
  public abstract BOrd getHyperlink();
  public abstract int getChildCount();
  public abstract TreeNode getChild(int index);

  public boolean isLeaf()
  {
    return !hasChildren();
  }
  
  public boolean hasChildren()
  {
    return getChildCount() != 0;
  }
  
  /**
   * Matches by identity, not equals; returns -1 if the node is not a direct child.
   */
  public int getChildIndex(TreeNode child)
  {
    int childCount = getChildCount();
    for(int i=0; i<childCount; ++i)
    {
      if ( getChild(i) == child )
        return i;
    }
    
    return -1;
  }
  
  public TreeNode getParent()
  {
    return parent;
  }
  
  /**
   * Starts at the parent, so a node is not its own descendant. A null ancestor returns true for
   * every node, because the walk ends at null.
   */
  public boolean isDescendantOf(TreeNode ancestor)
  {
    TreeNode parent = getParent();
    while( parent != null && parent != ancestor )
    {
      parent = parent.getParent();
    }
    
    return parent == ancestor;
  }
  
  /**
   * Collects this node and its ancestors bottom-up, then reverses them, so root R > A > this
   * yields [R, A, this].
   */
  public TreeNode[] getPathFromRoot()
  {
    ArrayList<TreeNode> temp = new ArrayList<TreeNode>(4);

    temp.add(this);
    TreeNode parent = getParent();
    while(parent != null)
    {
      temp.add(parent);
      parent = parent.getParent();
    }

    int count = temp.size();
    TreeNode[] path = new TreeNode[ count ];
    for(int i=0; i<count; ++i)
      path[i] = temp.get(count-i-1);

    return path;
  }
  
  
  private TreeModel model;
  private TreeNode  parent;
}
