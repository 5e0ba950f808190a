// Stand-in for the UI toolkit's tree table (javax.baja.ui.treetable.BTreeTable): a table whose rows are
// tree nodes (kept flat here).
package javax.baja.ui.treetable;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

public class BTreeTable extends BTable
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTreeTable.class);

  public BTreeTable() {}
  public BTreeTable(TableModel model) { super(model); }
  public BTreeTable(TableModel model, javax.baja.ui.table.TableController controller) { super(model, controller); }

  /** The model as a tree table model (null when the table has a plain one). */
  public TreeTableModel getTreeTableModel() { return getModel() instanceof TreeTableModel ? (TreeTableModel)getModel() : null; }
}
