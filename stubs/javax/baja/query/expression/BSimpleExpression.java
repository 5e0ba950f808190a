// Stand-in for the framework's query model (javax.baja.query.expression.BSimpleExpression): a
// constant value in a query.
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSimpleExpression extends BExpression
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public BSimpleExpression() {}
  public BSimpleExpression(BSimple value) { set(BSimpleExpression.value, value, null); }

  public BSimple getSimpleValue() { return (BSimple)get(value); }

  public BObject evaluate(BObject target, Context cx) { return getSimpleValue(); }

  public static final Type TYPE = Sys.loadType(BSimpleExpression.class);
  public Type getType() { return TYPE; }
}
