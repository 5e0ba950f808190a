// Stand-in for the framework's query model (javax.baja.query.BOrderByColumn): one column of an
// ORDER BY clause: an expression and its direction.
package javax.baja.query;

import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOrderByColumn extends BObject
{
  public BOrderByColumn(BFieldExpression expr, boolean ascending) { this.expr = expr; this.ascending = ascending; }

  public BObject getColumnExpression() { return expr; }
  public boolean isAscending() { return ascending; }

  public static final Type TYPE = Sys.loadType(BOrderByColumn.class);
  public Type getType() { return TYPE; }

  private final BFieldExpression expr;
  private final boolean ascending;
}
