// Stand-in for the framework's BQL engine (com.tridium.bql.expression.ExprEngine): evaluates an
// expression against an object.
package com.tridium.bql.expression;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public final class ExprEngine
{
  public static BObject instantEval(BPath expr, BObject target, Context cx) { return expr.evaluate(target, cx); }

  private ExprEngine() {}

  /** An engine evaluating in the given context (none: null). */
  public ExprEngine(Context cx) {}

  /** The value of the expression for the target. */
  public BObject evaluate(javax.baja.query.BExpression expr, BObject target, Context cx) { return expr.evaluate(target, cx); }
}
