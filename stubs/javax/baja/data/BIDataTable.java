// Stand-in for the framework's data table contract (javax.baja.data.BIDataTable): a table of data
// values.
package javax.baja.data;

import javax.baja.collection.BITable;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataTable<T extends BIObject>
  extends BITable<T>
{
  Type TYPE = Sys.loadType(BIDataTable.class);
}
