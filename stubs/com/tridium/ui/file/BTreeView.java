// Stand-in for the UI toolkit's directory tree of a file chooser (com.tridium.ui.file.BTreeView):
// a tree of the directories of the model's space.
package com.tridium.ui.file;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class BTreeView extends BTree
{
  public BTreeView() {}
  public BTreeView(FileChooserModel model)
  {
    this.fileModel = model;
    setModel(new Model());
  }

  /** The file or nav node that a node of this tree shows, or null. */
  public BINavNode getFileForNode(TreeNode node) { return node instanceof Node ? ((Node)node).nav : null; }

  /** Expands the nodes down to the one of the file. */
  public void scrollToVisible(BINavNode file)
  {
    Node n = find(root(), file);
    for (TreeNode p = n; p != null; p = p.getParent()) p.setExpanded(true);
  }

  private Node root() { return (Node)getModel().getRoot(0); }

  private Node find(Node n, BINavNode file)
  {
    if (n.nav.getNavOrd() != null && file.getNavOrd() != null && n.nav.getNavOrd().toString().equals(file.getNavOrd().toString())) return n;
    if (!isAncestor(n.nav, file)) return null;
    for (int i = 0; i < n.getChildCount(); ++i) { Node f = find((Node)n.getChild(i), file); if (f != null) return f; }
    return null;
  }

  private static boolean isAncestor(BINavNode a, BINavNode b)
  {
    if (!(a instanceof BIFile) || !(b instanceof BIFile)) return true;
    String pa = ((BIFile)a).getFilePath().toString(), pb = ((BIFile)b).getFilePath().toString();
    return pb.startsWith(pa);
  }

  class Model extends TreeModel
  {
    public int getRootCount() { return 1; }
    public TreeNode getRoot(int index) { if (root == null) root = new Node(this, null, fileModel.getSpace()); return root; }
    private Node root;
  }

  class Node extends TreeNode
  {
    Node(TreeModel m, Node parent, BINavNode nav) { super(m, parent); this.nav = nav; }

    public int getChildCount() { return kids().size(); }
    public TreeNode getChild(int index) { return kids().get(index); }
    public String getText() { return nav.getNavDisplayName(null); }

    private List<Node> kids()
    {
      if (kids == null)
      {
        kids = new ArrayList<>();
        for (BINavNode k : nav.getNavChildren())
          if (!(k instanceof BIFile) || ((BIFile)k).isDirectory()) kids.add(new Node(getModel(), this, k));
      }
      return kids;
    }

    final BINavNode nav;
    private List<Node> kids;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreeView.class);

  private FileChooserModel fileModel;
}
