// Stand-in for the framework's BQL (javax.baja.bql.BqlQuery): a parsed "bql:" query of an ord. The
// BQL parser and engine are not part of this tree; a query is handed in already built.
package javax.baja.bql;

import javax.baja.naming.OrdQuery;

public class BqlQuery implements OrdQuery
{
  public BqlQuery(String body) { this.body = body; }

  /** The query of the body: a function query for "module:Type(...)", else a plain one. */
  public static BqlQuery make(String body) { return com.tridium.bql.FunctionQuery.isFunction(body) ? new com.tridium.bql.FunctionQuery(body) : new BqlQuery(body); }

  public String getScheme() { return "bql"; }
  public String getBody() { return body; }
  public String toString() { return "bql:" + body; }

  private final String body;
}
