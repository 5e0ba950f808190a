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

  /** A column of a table of components: its name and the value it shows of a row's component. */
  public abstract static class Column
  {
    public Column(String name) { this.name = name; }
    public String getName() { return name; }
    public abstract Object get(BComponent row);
    private final String name;
  }

  /** A column of one property of the rows (empty where a row has no such property). */
  public static class PropertyColumn extends Column
  {
    public PropertyColumn(String name, javax.baja.sys.Property prop) { super(name); this.prop = prop; }
    public Object get(BComponent row) { return row.getSlot(prop.getName()) == prop ? row.get(prop) : null; }
    private final javax.baja.sys.Property prop;
  }

  /** The model of a table with the columns whose rows are the child components of a loaded component. */
  static class Children extends ComponentTableModel
  {
    Children(Column[] cols) { this.cols = cols; }
    public BComponent[] getRows() { return parent == null ? new BComponent[0] : parent.getChildComponents(); }
    public int getColumnCount() { return cols.length; }
    public String getColumnName(int col) { return cols[col].getName(); }
    public Object getValueAt(int row, int col) { return cols[col].get(getComponentAt(row)); }
    final Column[] cols;
    BComponent parent;
  }
}
