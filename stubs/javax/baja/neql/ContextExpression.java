// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class ContextExpression extends Expression
{
  public ContextExpression(Expression expression) { super(14); this.expression = expression; }

  public Expression getExpression() { return expression; }

  private final Expression expression;
}
