// Stand-in for the framework's collections (javax.baja.collection): a cursor over the rows of a
// table; cell gives the value of a column in the current row.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface TableCursor<T extends BIObject>
  extends javax.baja.sys.IterableCursor<T>
{
  boolean next();

  T get();

  BIObject cell(Column column);

  /** The current row. */
  default Row<T> row()
  {
    T obj = get();
    return new Row<T>()
    {
      public BITable<T> getTable() { return null; }
      public T rowObject() { return obj; }
      public BIObject cell(Column column) { return TableCursor.this.cell(column); }
      public Row<T> safeCopy() { return this; }
    };
  }

  /** The remaining rows' objects as a stream; the cursor moves as the stream is read. */
  default java.util.stream.Stream<T> stream()
  {
    return javax.baja.sys.IterableCursor.stream(this);
  }

  @Override
  void close();
}
