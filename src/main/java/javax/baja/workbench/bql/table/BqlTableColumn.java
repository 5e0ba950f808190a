package javax.baja.workbench.bql.table;

import java.util.List;

import javax.baja.collection.Column;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;

/**
 * A column of a BQL table model: a column of the query's result, or the nav column that holds the
 * ord of each row's object (as a BString) for the rows' commands to resolve.
 */
public abstract class BqlTableColumn
{
  public abstract String getName();
  public String getDisplayName(Context cx) { return getName(); }
  public abstract BIObject getValueAt(int row);

  /** A column of the query's result. */
  public static class Cell
    extends BqlTableColumn
  {
    Cell(Column column, List<BIObject[]> cells, int index)
    {
      this.column = column;
      this.cells = cells;
      this.index = index;
    }

    public Column getColumn() { return column; }
    public String getName() { return column.getName(); }
    public String getDisplayName(Context cx) { return column.getDisplayName(cx); }
    public BIObject getValueAt(int row) { return cells.get(row)[index]; }

    private final Column column;
    private final List<BIObject[]> cells;
    private final int index;
  }

  /** The ords of the rows' objects. */
  public static class Nav
    extends BqlTableColumn
  {
    Nav(List<String> ords) { this.ords = ords; }

    public String getName() { return "navOrd"; }
    public BIObject getValueAt(int row) { return BString.make(ords.get(row)); }

    private final List<String> ords;
  }
}
