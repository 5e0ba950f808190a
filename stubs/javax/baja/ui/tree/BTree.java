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
  /** Fired as a node is activated (double-clicked). */
  public static final Topic actionPerformed = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTree.class);

  public BTree() {}
  public BTree(TreeModel model) { setModel(model); }
  public BTree(TreeModel model, TreeController controller) { setModel(model); setController(controller); }

  public TreeModel getModel() { return model; }
  public void setModel(TreeModel m) { model = m; if (m != null) m.setTree(this); }
  public TreeSelection getSelection() { return selection; }
  public void setSelection(TreeSelection s) { selection = s; s.tree = this; }
  public TreeNodeRenderer getNodeRenderer() { return renderer; }
  public void setNodeRenderer(TreeNodeRenderer r) { renderer = r; r.setTree(this); }
  public TreeController getController() { return controller; }
  public void setController(TreeController c) { controller = c; c.setTree(this); }
  public void setMultipleSelection(boolean b) { selection.setMultiple(b); }
  public void setExpanded(TreeNode n, boolean v) { n.setExpanded(v); }
  public void scrollNodeToVisible(TreeNode n) {}
  public void toggleExpanded(TreeNode n) { setExpanded(n, !n.isExpanded()); relayout(); }

  /** Height of a row: the shown nodes stand one a row, indented by depth. */
  public static final double ROW_HEIGHT = 18;

  /** The shown node of the row at y, or null; lays out the shown nodes' bounds. */
  public TreeNode yToTreeNode(double y)
  {
    java.util.List<TreeNode> rows = new java.util.ArrayList<>();
    if (model != null) for (int i = 0; i < model.getRootCount(); ++i) rows(rows, model.getRoot(i), 0);
    for (int i = 0; i < rows.size(); ++i)
    {
      TreeNode n = rows.get(i);
      n.layout(com.tridium.ui.theme.Theme.tree().getIndent(n.depth), i * ROW_HEIGHT, ROW_HEIGHT);
    }
    int row = (int)Math.floor(y / ROW_HEIGHT);
    return y < 0 || row >= rows.size() ? null : rows.get(row);
  }

  private void rows(java.util.List<TreeNode> rows, TreeNode n, int depth)
  {
    n.depth = depth;
    rows.add(n);
    if (n.isExpanded()) for (int i = 0; i < n.getChildCount(); ++i) rows(rows, n.getChild(i), depth + 1);
  }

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
  private TreeSelection selection = new TreeSelection();
  private TreeNodeRenderer renderer = new TreeNodeRenderer();
  private TreeController controller = new TreeController();
}
