// Stand-in for the framework's status (javax.baja.status): a double value with its status.
package javax.baja.status;

import javax.baja.sys.*;

public class BStatusNumeric extends BStatusValue implements BINumeric
{
  public static final Property value = newProperty(Flags.SUMMARY, 0d, null);

  public BStatusNumeric() {}
  public BStatusNumeric(double v) { setValue(v); }
  public BStatusNumeric(double v, BStatus s) { setValue(v); setStatus(s); }

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
  public Property getValueProperty() { return value; }
  public double getNumeric() { return getValue(); }
  public BFacets getNumericFacets() { return BFacets.NULL; }
  public String valueToString(Context cx) { return BDouble.make(getValue()).toString(cx); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);
}
