// Stand-in for the framework's collections (javax.baja.collection): one row of a table: its object
// and the value of each column.
package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;

public interface Row<T extends BIObject>
{
  BITable<T> getTable();
  T rowObject();
  BIObject cell(Column column);
  default int getCellFlags(Column column) { return 0; }
  default BFacets getCellFacets(Column column) { return BFacets.NULL; }
  /** A copy that stays valid after the cursor moves on. */
  Row<T> safeCopy();
}
