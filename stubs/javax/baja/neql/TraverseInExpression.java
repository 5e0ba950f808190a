// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class TraverseInExpression extends Expression
{
  public TraverseInExpression(Expression expression) { super(17); this.expression = expression; }

  public Expression getExpression() { return expression; }

  private final Expression expression;
}
