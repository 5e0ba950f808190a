// Stand-in for the framework's query model (javax.baja.query.BExpression): an expression of a query
// (a parsed BQL expression, or a node of a query's tree) that evaluates to a value against a target
// object; the plain expression is the empty one.
package javax.baja.query;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BExpression extends BQueryNode
{
  /** The value of the expression for the target; null where a path is not found (and for the empty expression). */
  public BObject evaluate(BObject target, Context cx) { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpression.class);
}
