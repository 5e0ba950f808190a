// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class LessExpression extends BinaryExpression
{
  public LessExpression(Expression left, Expression right) { super(10, left, right); }
}
