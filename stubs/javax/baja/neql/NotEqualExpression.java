// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class NotEqualExpression extends BinaryExpression
{
  public NotEqualExpression(Expression left, Expression right) { super(9, left, right); }
}
