package javax.baja.workbench.component.table;

import javax.baja.sys.BComponent;
import javax.baja.ui.table.TableModel;

/**
 * ComponentTableModel is a table model whose rows are components.
 */
public abstract class ComponentTableModel
  extends TableModel
{
  /** The components shown, in row order. */
  public abstract BComponent[] getRows();

  public BComponent getComponentAt(int row) { return getRows()[row]; }

  public int getRowCount() { return getRows().length; }

  public Object getSubject(int row) { return getComponentAt(row); }

  /** The row of the component, or -1. */
  public int indexOf(BComponent c)
  {
    BComponent[] rows = getRows();
    for (int i = 0; i < rows.length; ++i) if (rows[i] == c) return i;
    return -1;
  }
}
