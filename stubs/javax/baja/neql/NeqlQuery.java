// Stand-in for the framework's NEQL engine (javax.baja.neql): the text of a NEQL query, parsed.
package javax.baja.neql;

public class NeqlQuery
{
  public NeqlQuery(String text) { this.text = text; }

  /** The parsed query: a select of the predicate. */
  public AstNode getAst() { return new Select(new Expression(NeqlEntityEvaluator.makePredicate(text, null))); }

  public String toString() { return text; }

  private final String text;
}
