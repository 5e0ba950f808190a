// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class LikeExpression extends BinaryExpression
{
  public LikeExpression(Expression left, Expression right) { super(20, left, right); }
}
