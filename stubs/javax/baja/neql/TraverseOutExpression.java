// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class TraverseOutExpression extends Expression
{
  public TraverseOutExpression(Expression expression) { super(18); this.expression = expression; }

  public Expression getExpression() { return expression; }

  private final Expression expression;
}
