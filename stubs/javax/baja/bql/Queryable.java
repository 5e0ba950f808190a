// Stand-in for the framework's BQL (javax.baja.bql.Queryable): an object that runs a BQL query
// against itself (such as a history reading only the time range the query asks for).
package javax.baja.bql;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;

public interface Queryable
{
  BObject bqlQuery(OrdTarget base, OrdQuery query);
}
