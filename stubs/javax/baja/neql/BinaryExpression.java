// Stand-in for the framework's NEQL engine (javax.baja.neql): a node of a parsed NEQL predicate (see NeqlAst).
package javax.baja.neql;

public abstract class BinaryExpression extends Expression
{
  protected BinaryExpression(int nodeType, Expression left, Expression right) { super(nodeType); this.left = left; this.right = right; }

  public Expression getLeft() { return left; }
  public Expression getRight() { return right; }

  private final Expression left, right;
}
