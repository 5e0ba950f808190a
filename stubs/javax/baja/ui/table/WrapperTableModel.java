// Stand-in for the UI toolkit's wrapping table model (javax.baja.ui.table.WrapperTableModel): a model
// over a root model.
package javax.baja.ui.table;

public abstract class WrapperTableModel extends TableModel
{
  /** The model this one wraps. */
  public abstract TableModel getRootModel();

  /** The root model is on the table this one is on. */
  void setTable(BTable t)
  {
    super.setTable(t);
    TableModel root = getRootModel();
    if (root != null && root != this) root.setTable(t);
  }
}
