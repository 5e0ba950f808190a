// Stand-in for the framework's query model (javax.baja.query.util.Predicates): makes the predicate
// expressions of queries.
package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.query.expression.BBinaryExpression;
import javax.baja.query.expression.BSimpleExpression;
import javax.baja.sys.BSimple;

public class Predicates
{
  public static BExpression eq(BExpression left, BExpression right) { return new BBinaryExpression(left, "=", right); }
  public static BExpression eq(BExpression left, BSimple value) { return eq(left, new BSimpleExpression(value)); }
}
