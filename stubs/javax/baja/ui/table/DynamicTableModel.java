// Stand-in for the UI toolkit's model wrapper that hides columns (javax.baja.ui.table.DynamicTableModel).
package javax.baja.ui.table;

public class DynamicTableModel extends TableModel
{
  public DynamicTableModel(TableModel model) { this.model = model; }

  public TableModel getRootModel() { return model; }
  public int getRowCount() { return model.getRowCount(); }
  public int getColumnCount() { return model.getColumnCount(); }
  public String getColumnName(int col) { return model.getColumnName(col); }
  public Object getValueAt(int row, int col) { return model.getValueAt(row, col); }
  public Object getSubject(int row) { return model.getSubject(row); }
  public void setColumnVisible(int col, boolean v) {}

  private final TableModel model;
}
