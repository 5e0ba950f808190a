// Stand-in for the framework's query model (javax.baja.query.expression.BFunctionExpression): a
// function (such as COUNT) of its argument expressions, the children, with the type of its result.
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BFunctionExpression extends BExpression
{
  public static final Property functionName = newProperty(0, "", null);
  public static final Property functionType = newProperty(0, BTypeSpec.DEFAULT, null);

  public BFunctionExpression() {}
  public BFunctionExpression(String name, Type type, BExpression... args)
  {
    setString(functionName, name, null);
    set(functionType, type.getTypeSpec(), null);
    for (BExpression a : args) add(null, a.getParent() == null ? a : a.newCopy());
  }

  public String getFunctionName() { return getString(functionName); }
  /** The type of the function's result. */
  public Type getFunctionType() { return ((BTypeSpec)get(functionType)).getResolvedType(); }
  public BExpression[] getArguments() { return getChildren(BExpression.class); }

  public static final Type TYPE = Sys.loadType(BFunctionExpression.class);
  public Type getType() { return TYPE; }
}
