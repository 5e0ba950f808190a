// Stand-in for the framework's relational database API (javax.baja.rdb): the ord query of a
// database scheme (such as "mysql:3306"), picking a database on a host.
package javax.baja.rdb;

import javax.baja.naming.OrdQuery;

public abstract class RdbmsQuery implements OrdQuery
{
  protected RdbmsQuery(String scheme) { this.scheme = scheme; }

  public String getScheme() { return scheme; }

  public boolean isSession() { return true; }

  /** A copy of the query. */
  public abstract RdbmsQuery duplicate();

  public String getNavName() { return toString(); }

  public String toString() { return scheme + ":" + getBody(); }

  private final String scheme;
}
