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
  /** The column's values, row by row. */
  public Object[] getColumnValues(int col)
  {
    Object[] v = new Object[getRowCount()];
    for (int r = 0; r < v.length; r++) v[r] = getValueAt(r, col);
    return v;
  }
  public void sortByColumn(int col, boolean ascending) {}
  public boolean isColumnVisible(int col) { return true; }
  public int getTextSearchColumn() { return -1; }
  public Class<?> getColumnClass(int col) { return Object.class; }
  public BObject getColumnValue(int col) { return null; }

  public BTable getTable() { return table; }
  /** The model of the table this model is on (this model when it is on none). */
  public TableModel getModel() { return table == null ? this : table.getModel(); }
  void setTable(BTable t) { table = t; }

  /** The table the model shows, for export; null when it has none. */
  public javax.baja.collection.BITable<? extends javax.baja.sys.BIObject> export() { return null; }

  /** The value of a cell as exported: the cell's value when it is an object, else its text. */
  public javax.baja.sys.BObject export(int row, int col)
  {
    Object v = getValueAt(row, col);
    return v instanceof javax.baja.sys.BObject ? (javax.baja.sys.BObject)v : javax.baja.sys.BString.make(v == null ? "" : v.toString());
  }

  public void updateTable() { if (table != null) table.tableModified(); }
  /** Tells the table of new data (the flag asks the table to fit its columns again). */
  public void updateTable(boolean resizeColumns) { updateTable(); }
  /** The selection of the table the model is on. */
  public TableSelection getSelection() { return table == null ? null : table.getSelection(); }
  /** The column names, in order. */
  public String[] getColumnNames()
  {
    String[] r = new String[getColumnCount()];
    for (int c = 0; c < r.length; c++) r[c] = getColumnName(c);
    return r;
  }
  /** The values of the row, in column order. */
  public Object[] getRowValues(int row)
  {
    Object[] r = new Object[getColumnCount()];
    for (int c = 0; c < r.length; c++) r[c] = getValueAt(row, c);
    return r;
  }
  /** How the column's text is aligned. */
  public javax.baja.ui.enums.BHalign getColumnAlignment(int col) { return javax.baja.ui.enums.BHalign.left; }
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
