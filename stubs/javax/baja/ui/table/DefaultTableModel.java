// Stand-in for the UI toolkit's default table model (javax.baja.ui.table.DefaultTableModel): rows of
// values held in memory under the given column names; a row may have a subject.
package javax.baja.ui.table;

import java.util.ArrayList;
import java.util.List;

public class DefaultTableModel extends TableModel
{
  public DefaultTableModel() { this(new String[0]); }
  public DefaultTableModel(String[] columnNames) { this.columns = columnNames.clone(); }
  public DefaultTableModel(String[] columnNames, Object[][] rows)
  {
    this(columnNames);
    for (Object[] r : rows) addRow(r);
  }

  public int getRowCount() { return rows.size(); }
  public int getColumnCount() { return columns.length; }
  public String getColumnName(int col) { return columns[col]; }
  public synchronized Object getValueAt(int row, int col) { return rows.get(row)[col]; }
  public void setValueAt(Object value, int row, int col) { rows.get(row)[col] = value; }
  /** Sets the cell's value. */
  public void set(int row, int col, Object value) { setValueAt(value, row, col); }
  public Object getSubject(int row) { return subjects.get(row); }

  public void addRow(Object[] row) { addRow(null, row); }
  /** Adds a row with its subject. */
  public void addRow(Object subject, Object[] row) { rows.add(row.clone()); subjects.add(subject); }
  public void insertRow(int index, Object[] row) { rows.add(index, row.clone()); subjects.add(index, null); }
  public void removeRow(int row) { rows.remove(row); subjects.remove(row); }
  public void removeAllRows() { rows.clear(); subjects.clear(); }
  public Object[] getRow(int row) { return rows.get(row); }

  private final String[] columns;
  private final List<Object[]> rows = new ArrayList<>();
  private final List<Object> subjects = new ArrayList<>();
}
