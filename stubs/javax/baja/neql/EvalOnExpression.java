// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

/** A predicate evaluated on the entities a traversal (the target) reaches. */
public class EvalOnExpression extends Expression
{
  public EvalOnExpression(Expression target, Expression expression) { super(19); this.target = target; this.expression = expression; }

  public Expression getTarget() { return target; }
  public Expression getExpression() { return expression; }

  private final Expression target, expression;
}
