// Stand-in for the UI toolkit's tree table model (javax.baja.ui.treetable.TreeTableModel): a table
// model whose rows are the visible nodes of a tree (the roots and the children of expanded nodes).
package javax.baja.ui.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.ui.table.TableModel;

public abstract class TreeTableModel
  extends TableModel
{
  public abstract int getRootCount();
  public abstract TreeTableNode getRoot(int index);

  /** The visible nodes in row order. */
  public List<TreeTableNode> getRows()
  {
    if (rows == null)
    {
      rows = new ArrayList<>();
      for (int i = 0; i < getRootCount(); i++) add(getRoot(i));
    }
    return rows;
  }

  private void add(TreeTableNode node)
  {
    rows.add(node);
    if (node.isExpanded())
      for (int i = 0; i < node.getChildCount(); i++) add(node.getChild(i));
  }

  /** Whether the rows have yet to be built (nothing has asked for them since the last update). */
  public boolean needsInitialization() { return rows == null; }

  /** Whether nodes at the depth may be expanded (every depth here). */
  public boolean isDepthExpandable(int depth) { return true; }

  /** True when the node is shown as a row (its ancestors are expanded). */
  public boolean isNodeVisibleRow(TreeTableNode node) { return getRows().contains(node); }

  public TreeTableNode rowToNode(int row) { return getRows().get(row); }
  public int nodeToRow(TreeTableNode node) { return getRows().indexOf(node); }

  /** Rebuilds the rows; with expandRoots the roots are expanded first. */
  public void updateTreeTable(boolean expandRoots)
  {
    if (expandRoots)
      for (int i = 0; i < getRootCount(); i++) getRoot(i).expanded = true;
    updateTable();
  }

  @Override
  public void updateTable()
  {
    rows = null;
    super.updateTable();
  }

  public int getRowCount() { return getRows().size(); }
  public Object getValueAt(int row, int col) { return rowToNode(row).getValueAt(col); }
  public Object getSubject(int row) { return rowToNode(row).getSubject(); }
  public BImage getRowIcon(int row) { return rowToNode(row).getIcon(); }

  private List<TreeTableNode> rows;
}
