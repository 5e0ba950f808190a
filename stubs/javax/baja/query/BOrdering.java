// Stand-in for the framework's query model (javax.baja.query.BOrdering): the columns a query orders
// by, each with its direction.
package javax.baja.query;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOrdering extends BQueryNode
{
  public BOrdering add(BOrderByColumn column) { columns.add(column); return this; }

  public BOrderByColumn[] getColumns() { return columns.toArray(new BOrderByColumn[0]); }

  public static final Type TYPE = Sys.loadType(BOrdering.class);
  public Type getType() { return TYPE; }

  private final List<BOrderByColumn> columns = new ArrayList<>();
}
