// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class GreaterExpression extends BinaryExpression
{
  public GreaterExpression(Expression left, Expression right) { super(12, left, right); }
}
