// Stand-in for the framework's query model (javax.baja.query.expression.BBinaryExpression): an
// operator ("=", "<", "AND"...) between a left and a right operand.
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBinaryExpression extends BExpression
{
  public static final Property op = newProperty(0, "=", null);

  public BBinaryExpression() {}
  public BBinaryExpression(BExpression left, String op, BExpression right)
  {
    setString(BBinaryExpression.op, op, null);
    part("left", left.getParent() == null ? left : (BExpression)left.newCopy());
    part("right", right.getParent() == null ? right : (BExpression)right.newCopy());
  }

  public String getOp() { return getString(op); }
  public BExpression getLeft() { return (BExpression)part("left"); }
  public BExpression getRight() { return (BExpression)part("right"); }

  /** For "=": whether the two sides are equivalent; null for the other operators. */
  public BObject evaluate(BObject target, Context cx)
  {
    if (!getOp().equals("=")) return null;
    BObject a = getLeft().evaluate(target, cx), b = getRight().evaluate(target, cx);
    return BBoolean.make(a == null ? b == null : a.equivalent(b));
  }

  public static final Type TYPE = Sys.loadType(BBinaryExpression.class);
  public Type getType() { return TYPE; }
}
