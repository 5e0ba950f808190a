// Stand-in for the framework's expression component (javax.baja.bql.util): holds an expression and
// its output; the query language itself is not part of the stand-in, so the expression is kept, not run.
package javax.baja.bql.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BExprComponent extends BComponent
{
  public static final Property expr = newProperty(0, "", null);

  public String getExpr() { return getString(expr); }
  public void setExpr(String v) { setString(expr, v, null); }

  public static final Type TYPE = Sys.loadType(BExprComponent.class);
  public Type getType() { return TYPE; }
}
