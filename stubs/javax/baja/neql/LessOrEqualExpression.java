// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class LessOrEqualExpression extends BinaryExpression
{
  public LessOrEqualExpression(Expression left, Expression right) { super(11, left, right); }
}
