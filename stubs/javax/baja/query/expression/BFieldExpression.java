// Stand-in for the framework's query model (javax.baja.query.expression.BFieldExpression): a query
// expression naming one field of the rows ("*" for all of them).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFieldExpression extends BExpression
{
  public static final Property field = newProperty(0, "", null);

  public BFieldExpression() {}
  public BFieldExpression(String field) { setString(BFieldExpression.field, field, null); }

  public String getField() { return getString(field); }

  /** The value of the field of the target, or null where it has none. */
  public BObject evaluate(BObject target, Context cx)
  {
    return target instanceof BComplex ? ((BComplex)target).get(getField()) : null;
  }

  public static final Type TYPE = Sys.loadType(BFieldExpression.class);
  public Type getType() { return TYPE; }
}
