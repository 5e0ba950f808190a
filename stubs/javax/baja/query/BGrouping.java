// Stand-in for the framework's query model (javax.baja.query.BGrouping): the columns a query groups
// by, its child columns in order.
package javax.baja.query;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BGrouping extends BQueryNode
{
  public BGrouping add(BProjectionColumn column) { add(null, column); return this; }

  public BProjectionColumn[] getColumns() { return getChildren(BProjectionColumn.class); }

  public static final Type TYPE = Sys.loadType(BGrouping.class);
  public Type getType() { return TYPE; }
}
