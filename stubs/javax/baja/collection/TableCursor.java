// Stand-in for the framework's collections (javax.baja.collection): a cursor over the rows of a
// table; cell gives the value of a column in the current row.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface TableCursor<T extends BIObject>
  extends javax.baja.sys.Cursor<T>
{
  boolean next();

  T get();

  BIObject cell(Column column);

  @Override
  void close();
}
