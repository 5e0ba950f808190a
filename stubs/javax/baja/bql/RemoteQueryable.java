// Stand-in for the framework's BQL (javax.baja.bql.RemoteQueryable): an object whose BQL queries
// run on the station that holds it; the query goes there as an ord.
package javax.baja.bql;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

public interface RemoteQueryable
{
  BObject bqlQuery(BOrd query);
}
