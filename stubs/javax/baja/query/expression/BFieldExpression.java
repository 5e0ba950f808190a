// Stand-in for the framework's query model (javax.baja.query.expression.BFieldExpression): a query
// expression naming one field of the rows.
package javax.baja.query.expression;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFieldExpression extends BObject
{
  public BFieldExpression(String field) { this.field = field; }

  public String getField() { return field; }

  public static final Type TYPE = Sys.loadType(BFieldExpression.class);
  public Type getType() { return TYPE; }

  private final String field;
}
