// Stand-in for the framework's query model (javax.baja.query.BProjection): the columns a query
// selects, its child columns in order.
package javax.baja.query;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProjection extends BQueryNode
{
  public BProjection add(BProjectionColumn column) { add(null, column); return this; }

  public BProjectionColumn[] getProjectionColumns() { return getChildren(BProjectionColumn.class); }

  public static final Type TYPE = Sys.loadType(BProjection.class);
  public Type getType() { return TYPE; }
}
