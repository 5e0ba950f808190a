// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class GreaterOrEqualExpression extends BinaryExpression
{
  public GreaterOrEqualExpression(Expression left, Expression right) { super(13, left, right); }
}
