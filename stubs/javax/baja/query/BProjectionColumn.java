// Stand-in for the framework's query model (javax.baja.query.BProjectionColumn): one column of a
// projection (or of a grouping): an expression, with an alias or none.
package javax.baja.query;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProjectionColumn extends BQueryNode
{
  public static final Property alias = newProperty(0, "", null);
  public String getAlias() { return getString(alias); }
  public void setAlias(String v) { setString(alias, v, null); }
  public boolean hasAlias() { return getAlias().length() > 0; }

  public BProjectionColumn() {}
  public BProjectionColumn(BExpression expr) { setColumnExpression(expr); }
  public BProjectionColumn(BExpression expr, String alias) { this(expr); setAlias(alias == null ? "" : alias); }

  public BExpression getColumnExpression() { return (BExpression)part("expr"); }
  public void setColumnExpression(BExpression expr) { part("expr", expr); }

  public static final Type TYPE = Sys.loadType(BProjectionColumn.class);
  public Type getType() { return TYPE; }
}
