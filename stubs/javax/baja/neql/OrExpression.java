// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class OrExpression extends BinaryExpression
{
  public OrExpression(Expression left, Expression right) { super(7, left, right); }
}
