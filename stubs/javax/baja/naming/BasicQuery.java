// Stand-in for the framework naming (javax.baja.naming.BasicQuery): a query of an ord that is its
// scheme and body; normalize lets it merge with its neighbours in the ord's list of queries.
package javax.baja.naming;

public abstract class BasicQuery implements OrdQuery
{
  protected BasicQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  public String getScheme() { return scheme; }
  public String getBody() { return body; }

  /** Merge with or drop neighbours in the list; by default nothing. */
  public void normalize(OrdQueryList list, int index) {}

  public String toString() { return scheme + ":" + body; }

  protected final String scheme;
  protected final String body;
}
