// Stand-in for the framework's query model (javax.baja.query.expression.BUnaryExpression): an
// operator applied to one operand, before it or (postfix) after it.
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BUnaryExpression extends BExpression
{
  /** The operator as it is written. */
  public abstract String op();
  public abstract BExpression operand();
  /** True when the operator follows the operand. */
  public abstract boolean isPostfix();

  public static final Type TYPE = Sys.loadType(BUnaryExpression.class);
  public Type getType() { return TYPE; }
}
