// Stand-in for the framework's NEQL engine (javax.baja.neql): a query that selects the entities
// its predicate is true for.
package javax.baja.neql;

public class Select implements AstNode
{
  Select(Expression predicate) { this.predicate = predicate; }

  public int getNodeType() { return 1; }
  public Expression getPredicate() { return predicate; }

  private final Expression predicate;
}
