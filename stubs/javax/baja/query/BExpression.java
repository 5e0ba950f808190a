// Stand-in for the framework's query model (javax.baja.query.BExpression): a parsed BQL expression
// that evaluates to a value against a target object.
package javax.baja.query;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BExpression extends BObject
{
  /** The value of the expression for the target; null where a path is not found. */
  public abstract BObject evaluate(BObject target, Context cx);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpression.class);
}
