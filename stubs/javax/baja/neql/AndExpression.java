// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public class AndExpression extends BinaryExpression
{
  public AndExpression(Expression left, Expression right) { super(6, left, right); }
}
