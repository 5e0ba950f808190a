// Stand-in for the UI toolkit's table model (javax.baja.ui.table.TableModel): rows and columns
// of plain objects; the table shows getValueAt as text.
package javax.baja.ui.table;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;

public abstract class TableModel
{
  public abstract int getRowCount();
  public abstract int getColumnCount();
  public abstract String getColumnName(int col);
  public abstract Object getValueAt(int row, int col);

  public Object getSubject(int row) { return null; }
  public BImage getRowIcon(int row) { return null; }
  public boolean isColumnSortable(int col) { return false; }
  public void sortByColumn(int col, boolean ascending) {}
  public boolean isColumnVisible(int col) { return true; }
  public int getTextSearchColumn() { return -1; }
  public Class<?> getColumnClass(int col) { return Object.class; }
  public BObject getColumnValue(int col) { return null; }

  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }

  public void updateTable() { if (table != null) table.tableModified(); }
  public void fireTableModified() { updateTable(); }

  /** Text of one cell, as the table prints it. */
  public String getText(int row, int col)
  {
    Object v = getValueAt(row, col);
    if (v instanceof BObject) return ((BObject)v).toString(null);
    return v == null ? "" : v.toString();
  }

  private BTable table;
}
