// Stand-in for the UI toolkit's model wrapper that hides columns (javax.baja.ui.table.DynamicTableModel):
// it shows the root model's columns that are shown (all, or those given), in root order; a column
// that is not showable keeps what it was given (the user's column choice does not list it).
package javax.baja.ui.table;

public class DynamicTableModel extends WrapperTableModel
{
  public DynamicTableModel(TableModel model) { this(model, null); }

  /** Shows only the root columns given (all when null). */
  public DynamicTableModel(TableModel model, int[] shown)
  {
    this.model = model;
    int n = model.getColumnCount();
    this.shown = new boolean[n];
    this.showable = new boolean[n];
    java.util.Arrays.fill(showable, true);
    if (shown == null) java.util.Arrays.fill(this.shown, true);
    else for (int c : shown) if (c >= 0 && c < n) this.shown[c] = true;
  }

  public TableModel getRootModel() { return model; }
  public int getRootColumnCount() { return model.getColumnCount(); }

  /** Whether the root column is shown. */
  public boolean showColumn(int rootCol) { grow(); return shown[rootCol]; }
  public void setShowColumn(int rootCol, boolean show) { grow(); shown[rootCol] = show; }
  public boolean isColumnShowable(int rootCol) { grow(); return showable[rootCol]; }
  public void setColumnShowable(int rootCol, boolean b) { grow(); showable[rootCol] = b; }
  public void setColumnVisible(int col, boolean v) { setShowColumn(toRootColumnIndex(col), v); }

  /** The root column shown at the column index. */
  public int toRootColumnIndex(int col)
  {
    grow();
    for (int r = 0, i = -1; r < shown.length; r++) if (shown[r] && ++i == col) return r;
    return -1;
  }

  public int getRowCount() { return model.getRowCount(); }
  public int getColumnCount()
  {
    grow();
    int n = 0;
    for (int r = 0; r < shown.length; r++) if (shown[r]) n++;
    return n;
  }
  public String getColumnName(int col) { return model.getColumnName(toRootColumnIndex(col)); }
  public Object getValueAt(int row, int col) { return model.getValueAt(row, toRootColumnIndex(col)); }
  public Object getSubject(int row) { return model.getSubject(row); }
  public boolean isColumnSortable(int col) { return model.isColumnSortable(toRootColumnIndex(col)); }
  public void sortByColumn(int col, boolean ascending) { model.sortByColumn(toRootColumnIndex(col), ascending); }
  /** The root model's table. */
  public javax.baja.collection.BITable<? extends javax.baja.sys.BIObject> export() { return model.export(); }

  /** Root columns added since: shown and showable. */
  private void grow()
  {
    int n = model.getColumnCount();
    if (n <= shown.length) return;
    int old = shown.length;
    shown = java.util.Arrays.copyOf(shown, n);
    showable = java.util.Arrays.copyOf(showable, n);
    for (int i = old; i < n; i++) { shown[i] = true; showable[i] = true; }
  }

  private final TableModel model;
  private boolean[] shown, showable;
}
