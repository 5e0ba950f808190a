package javax.baja.workbench.component.table;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;

/**
 * BComponentTable is a table whose rows are components.
 */
public class BComponentTable
  extends BTable
{
  public BComponentTable() {}

  public BComponentTable(ComponentTableModel model) { super(model); }

  public BComponentTable(ComponentTableModel model, TableController controller) { super(model, controller); }

  /** A table with the columns, whose rows are the child components of the component loaded (load). */
  public BComponentTable(ComponentTableModel.Column[] columns) { this(new ComponentTableModel.Children(columns)); }

  /** Shows the child components of the component, for a table made with columns. */
  public void load(BComponent c, javax.baja.sys.Context cx)
  {
    ((ComponentTableModel.Children)getComponentModel()).parent = c;
    reload();
  }

  /** Reload the rows from the model. */
  public void reload() { getModel().updateTable(); }

  public ComponentTableModel getComponentModel() { return (ComponentTableModel)getModel(); }

  public BComponent getComponentAt(int row) { return getComponentModel().getComponentAt(row); }

  public BComponent[] getSelectedComponents()
  {
    int[] rows = getSelection().getRows();
    BComponent[] r = new BComponent[rows.length];
    for (int i = 0; i < rows.length; ++i) r[i] = getComponentModel().getComponentAt(rows[i]);
    return r;
  }

  public BComponent getSelectedComponent()
  {
    int[] rows = getSelection().getRows();
    return rows.length == 0 ? null : getComponentModel().getComponentAt(rows[0]);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentTable.class);
}
