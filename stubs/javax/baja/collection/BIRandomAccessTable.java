// Stand-in for the framework's collections (javax.baja.collection.BIRandomAccessTable): a table
// whose rows can be counted and read by index.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface BIRandomAccessTable<T extends BIObject>
  extends BITable<T>
{
  int size();

  Row<T> get(int index);

  /** A copy of the table with its rows ordered by the column's values. */
  default BIRandomAccessTable<T> sort(Column column, boolean ascending)
  {
    java.util.List<Row<T>> rows = new java.util.ArrayList<>();
    for (int i = 0; i < size(); i++) rows.add(get(i));
    java.util.Comparator<Row<T>> c = (a, b) -> javax.baja.nre.util.SortUtil.compare(a.cell(column), b.cell(column));
    rows.sort(ascending ? c : c.reversed());
    BIRandomAccessTable<T> from = this;
    return new BIRandomAccessTable<T>()
    {
      public ColumnList getColumns() { return from.getColumns(); }
      public int size() { return rows.size(); }
      public Row<T> get(int index) { return rows.get(index); }
      public TableCursor<T> cursor()
      {
        return new TableCursor<T>()
        {
          public boolean next() { return ++at < rows.size(); }
          public T get() { return rows.get(at).rowObject(); }
          public javax.baja.sys.BIObject cell(Column col) { return rows.get(at).cell(col); }
          public void close() {}
          int at = -1;
        };
      }
      public javax.baja.sys.Type getType() { return from.getType(); }
    };
  }
}
