/*
 * Abstract source of tree roots; getRootIndex finds a root by identity, or returns -1.
 */
package javax.baja.hx.tree;

public abstract class TreeModel
{
  public abstract TreeNode getRoot(int index);
  public abstract int getRootCount();
  
  public int getRootIndex(TreeNode root)
  {
    int rootCount = getRootCount();
    for(int i=0; i<rootCount; ++i)
    {
      if ( getRoot(i) == root )
        return i;
    }
    
    return -1;
  }

}
