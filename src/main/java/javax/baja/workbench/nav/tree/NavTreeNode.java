package javax.baja.workbench.nav.tree;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.TreeNode;

/**
 * NavTreeNode is the tree node of a nav node; its children are loaded
 * from the nav node when first asked for, and again on refresh.
 */
public class NavTreeNode
  extends TreeNode
{
  public NavTreeNode(NavTreeModel model, NavTreeNode parent, BINavNode navNode)
  {
    super(model, parent);
    this.navNode = navNode;
  }

  public BINavNode getNavNode() { return navNode; }

  @Override
  public int getChildCount() { load(); return kids.length; }

  @Override
  public TreeNode getChild(int index) { load(); return kids[index]; }

  @Override
  public String getText() { return navNode.getNavDisplayName(null); }

  @Override
  public BImage getIcon() { return BImage.make(navNode instanceof javax.baja.sys.BObject ? ((javax.baja.sys.BObject)navNode).getIcon() : null); }

  void load()
  {
    if (kids != null) return;
    BINavNode[] n = navNode.getNavChildren();
    kids = new NavTreeNode[n.length];
    for (int i = 0; i < n.length; ++i) kids[i] = new NavTreeNode((NavTreeModel)getModel(), this, n[i]);
  }

  /** The child nodes. */
  public NavTreeNode[] getChildren() { load(); return kids.clone(); }

  /** Load the children again. */
  public void refresh()
  {
    refreshing.add(navNode);
    try
    {
      kids = null;
      load();
      getModel().updateTree();
    }
    finally
    {
      refreshing.remove(navNode);
    }
  }

  /** True while the node of the nav node refreshes its children. */
  public static boolean performingRefresh(BINavNode navNode) { return refreshing.contains(navNode); }

  final BINavNode navNode;
  NavTreeNode[] kids;
  /** The node is the target of a drag. */
  public boolean isDragOver;

  static final Set<BINavNode> refreshing = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
}
