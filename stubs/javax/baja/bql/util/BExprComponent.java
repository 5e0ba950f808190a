// Stand-in for the framework's expression component (javax.baja.bql.util): evaluates its expression
// over its inputs a, b, c, d (status numerics, read by value) whenever an input or the expression
// changes; a boolean result gives 1 or 0. The expression language is Apache Commons JEXL's; an
// expression that fails gives a fault status.
package javax.baja.bql.util;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BExprComponent extends BComponent
{
  public static final Property a = newProperty(Flags.SUMMARY, new BStatusNumeric(), null);
  public static final Property b = newProperty(Flags.SUMMARY, new BStatusNumeric(), null);
  public static final Property c = newProperty(Flags.SUMMARY, new BStatusNumeric(), null);
  public static final Property d = newProperty(Flags.SUMMARY, new BStatusNumeric(), null);
  public static final Property expr = newProperty(0, "", null);
  public static final Property out = newProperty(Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);

  public String getExpr() { return getString(expr); }
  public void setExpr(String v) { setString(expr, v, null); }
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }

  public void started() throws Exception { evaluate(); }

  public void changed(Property p, Context cx)
  {
    if (isRunning() && p != out) evaluate();
  }

  private void evaluate()
  {
    if (getExpr().isEmpty()) return;
    MapContext vars = new MapContext();
    for (Property p : new Property[] { a, b, c, d }) vars.set(p.getName(), ((BStatusNumeric)get(p)).getValue());
    try
    {
      Object r = JEXL.createExpression(getExpr()).evaluate(vars);
      double v = r instanceof Boolean ? ((Boolean)r ? 1 : 0) : ((Number)r).doubleValue();
      set(out, new BStatusNumeric(v, BStatus.ok), null);
    }
    catch (RuntimeException e)
    {
      set(out, new BStatusNumeric(Double.NaN, BStatus.fault), null);
    }
  }

  private static final JexlEngine JEXL = new JexlBuilder().strict(true).create();

  public static final Type TYPE = Sys.loadType(BExprComponent.class);
  public Type getType() { return TYPE; }
}
