// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class EqualExpression extends BinaryExpression
{
  public EqualExpression(Expression left, Expression right) { super(8, left, right); }
}
