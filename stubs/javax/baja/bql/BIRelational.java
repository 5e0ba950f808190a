// Stand-in for the framework's BQL API (javax.baja.bql.BIRelational): an object that answers
// relations (tables) by id, for BQL queries run against it.
package javax.baja.bql;

import javax.baja.collection.BITable;
import javax.baja.sys.Context;

public interface BIRelational<T extends javax.baja.sys.BIObject>
{
  BITable<T> getRelation(String id, Context cx);
}
