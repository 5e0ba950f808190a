// Stand-in for the framework's NEQL engine (javax.baja.neql): the text of a NEQL query, parsed.
package javax.baja.neql;

public class NeqlQuery
  implements javax.baja.naming.OrdQuery
{
  public NeqlQuery(String text) { this.text = text; }

  /** The parsed query: a select of the predicate (its syntax tree, which also tests entities). */
  public AstNode getAst()
  {
    Expression root = NeqlAst.parse(text);
    root.predicate = NeqlEntityEvaluator.makePredicate(text, null);
    return new Select(root);
  }

  public String getScheme() { return "neql"; }
  public String getBody() { return text; }

  public String toString() { return text; }

  private final String text;
}
