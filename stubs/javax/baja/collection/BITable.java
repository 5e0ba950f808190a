// Stand-in for the framework's collections (javax.baja.collection): a table of rows of type T
// with named columns, read through a cursor.
package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;

public interface BITable<T extends BIObject>
  extends BInterface
{
  ColumnList getColumns();

  TableCursor<T> cursor();

  default javax.baja.sys.BFacets getTableFacets() { return javax.baja.sys.BFacets.NULL; }
}
