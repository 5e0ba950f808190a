// Stand-in for the UI toolkit's tree widget (javax.baja.ui.tree.BTree): a model, a selection and a
// renderer; the text tree prints the expanded nodes indented.
package javax.baja.ui.tree;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTree extends BWidget
{
  public static final Topic selectionModified = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTree.class);

  public BTree() {}
  public BTree(TreeModel model) { setModel(model); }

  public TreeModel getModel() { return model; }
  public void setModel(TreeModel m) { model = m; if (m != null) m.setTree(this); }
  public TreeSelection getSelection() { return selection; }
  public TreeNodeRenderer getNodeRenderer() { return renderer; }
  public void setNodeRenderer(TreeNodeRenderer r) { renderer = r; r.setTree(this); }
  public TreeController getController() { return controller; }
  public void setController(TreeController c) { controller = c; c.setTree(this); }
  public void setMultipleSelection(boolean b) { selection.setMultiple(b); }
  public void setExpanded(TreeNode n, boolean v) { n.setExpanded(v); }
  public void scrollNodeToVisible(TreeNode n) {}

  @Override public String describe()
  {
    StringBuilder s = new StringBuilder("Tree");
    if (model != null) for (int i = 0; i < model.getRootCount(); ++i) node(s, model.getRoot(i), "  ");
    return s.toString();
  }

  void node(StringBuilder s, TreeNode n, String indent)
  {
    s.append('\n').append(indent).append(n.isExpanded() ? "- " : "+ ").append(renderer.getText(n));
    if (n.isExpanded()) for (int i = 0; i < n.getChildCount(); ++i) node(s, n.getChild(i), indent + "  ");
  }

  private TreeModel model;
  private final TreeSelection selection = new TreeSelection();
  private TreeNodeRenderer renderer = new TreeNodeRenderer();
  private TreeController controller = new TreeController();
}
