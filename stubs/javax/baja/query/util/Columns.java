// Stand-in for the framework's query model (javax.baja.query.util.Columns): makes the columns of
// projections and groupings.
package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.query.BProjection;
import javax.baja.query.BProjectionColumn;

public class Columns
{
  public static BProjectionColumn make(BExpression expr) { return new BProjectionColumn(expr); }

  public static BProjection projection(BProjectionColumn... columns)
  {
    BProjection p = new BProjection();
    for (BProjectionColumn c : columns) p.add(c);
    return p;
  }

  /** A column to group by. */
  public static BProjectionColumn groupBy(BExpression expr) { return new BProjectionColumn(expr); }
}
