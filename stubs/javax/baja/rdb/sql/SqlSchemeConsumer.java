// Stand-in for the framework's relational database API (javax.baja.rdb.sql): takes the rows of an
// SQL query, one component a row.
package javax.baja.rdb.sql;

import javax.baja.sys.BComponent;

public interface SqlSchemeConsumer
{
  void acceptRow(BComponent row) throws Exception;
}
