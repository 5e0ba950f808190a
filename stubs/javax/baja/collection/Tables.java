// Stand-in for the framework's collections (javax.baja.collection.Tables): table helpers.
package javax.baja.collection;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BIObject;

public final class Tables
{
  private Tables() {}

  /** Reads every row of the table into memory: each row's object and the value of each column. */
  public static <T extends BIObject> BIRandomAccessTable<T> slurp(BITable<T> table)
  {
    ColumnList cols = table.getColumns();
    List<Row<T>> rows = new ArrayList<>();
    SlurpedTable<T> result = new SlurpedTable<>(cols, rows);
    TableCursor<T> c = table.cursor();
    while (c.next())
    {
      T obj = c.get();
      BIObject[] cells = new BIObject[cols.size()];
      for (int i = 0; i < cells.length; i++) cells[i] = c.cell(cols.get(i));
      rows.add(new Row<T>()
      {
        public BITable<T> getTable() { return result; }
        public T rowObject() { return obj; }
        public BIObject cell(Column column)
        {
          for (int i = 0; i < cells.length; i++) if (cols.get(i) == column) return cells[i];
          return null;
        }
        public Row<T> safeCopy() { return this; }
      });
    }
    c.close();
    return result;
  }

  private static final class SlurpedTable<T extends BIObject>
    implements BIRandomAccessTable<T>
  {
    SlurpedTable(ColumnList cols, List<Row<T>> rows) { this.cols = cols; this.rows = rows; }
    public ColumnList getColumns() { return cols; }
    public int size() { return rows.size(); }
    public Row<T> get(int index) { return rows.get(index); }
    public TableCursor<T> cursor()
    {
      return new TableCursor<T>()
      {
        public boolean next() { return ++at < rows.size(); }
        public T get() { return rows.get(at).rowObject(); }
        public BIObject cell(Column column) { return rows.get(at).cell(column); }
        public void close() {}
        int at = -1;
      };
    }
    public javax.baja.sys.Type getType() { return javax.baja.sys.Sys.loadType(BIRandomAccessTable.class); }
    private final ColumnList cols;
    private final List<Row<T>> rows;
  }
}
