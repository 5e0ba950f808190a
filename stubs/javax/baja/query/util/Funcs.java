// Stand-in for the framework's query model (javax.baja.query.util.Funcs): makes the function
// expressions of queries.
package javax.baja.query.util;

import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BFunctionExpression;
import javax.baja.sys.BInteger;

public class Funcs
{
  /** COUNT of the field ("*": of the rows), an integer. */
  public static BFunctionExpression count(String field) { return new BFunctionExpression("COUNT", BInteger.TYPE, new BFieldExpression(field)); }
}
