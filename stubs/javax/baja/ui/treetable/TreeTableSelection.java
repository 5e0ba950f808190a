// Stand-in for the UI toolkit's tree table selection (javax.baja.ui.treetable.TreeTableSelection):
// the selected rows of a tree table.
package javax.baja.ui.treetable;

public class TreeTableSelection extends javax.baja.ui.table.TableSelection
{
  public TreeTableSelection() {}

  /** The model of the tree table the selection is of. */
  public TreeTableModel getTreeTableModel() { return ((BTreeTable)getTable()).getTreeTableModel(); }
}
