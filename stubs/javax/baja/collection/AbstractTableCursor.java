// Stand-in for the framework's collections (javax.baja.collection): a table cursor whose current
// element is the object of its current row.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public abstract class AbstractTableCursor<T extends BIObject> extends AbstractCursor<T> implements TableCursor<T>
{
  protected AbstractTableCursor(BITable<T> table) { this.table = table; }

  @SuppressWarnings("rawtypes")
  public BITable getTable() { return table; }

  /** The current row. */
  public abstract Row<T> row();

  protected T doGet() { return row().rowObject(); }

  public BIObject cell(Column column) { return row().cell(column); }

  private final BITable<T> table;
}
