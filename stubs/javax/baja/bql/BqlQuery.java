// Stand-in for the framework's BQL (javax.baja.bql.BqlQuery): a parsed "bql:" query of an ord. The
// BQL parser and engine are not part of this tree; a query is handed in already built.
package javax.baja.bql;

import javax.baja.naming.OrdQuery;

public class BqlQuery implements OrdQuery
{
  public BqlQuery(String body) { this.body = body; }

  public static BqlQuery make(String body) { return new BqlQuery(body); }

  public String getScheme() { return "bql"; }
  public String getBody() { return body; }
  public String toString() { return "bql:" + body; }

  private final String body;
}
