// Stand-in for the framework's relational database API (javax.baja.rdb.sql.SqlQuery): the "sql" query
// of an ord, its body the SQL text run on the database the ord before it resolves to.
package javax.baja.rdb.sql;

import javax.baja.naming.OrdQuery;

public class SqlQuery
  implements OrdQuery
{
  public SqlQuery(String body) { this.body = body; }

  public String getScheme() { return "sql"; }
  public String getBody() { return body; }
  public String toString() { return "sql:" + body; }

  private final String body;
}
