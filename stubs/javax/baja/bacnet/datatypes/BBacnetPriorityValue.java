// Stand-in for the BACnet driver's priority value: one value of a priority array (null, real, enumerated, unsigned, boolean, ...) (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetPriorityValue extends BStruct
{
  public static final Property value = newProperty(0, BBacnetNull.DEFAULT, null);

  public BValue getValue() { return get(value); }
  public void setPriorityValue(BValue v, Context cx) { set(value, v, cx); }

  /** The kind of the value: null, real, enumerated, unsigned, boolean, integer, double, ... */
  public String choiceName()
  {
    BValue v = getValue();
    if (v instanceof BBacnetNull) return "null";
    if (v instanceof javax.baja.sys.BFloat) return "real";
    if (v instanceof javax.baja.sys.BEnum) return "enumerated";
    if (v instanceof BBacnetUnsigned) return "unsigned";
    if (v instanceof javax.baja.sys.BBoolean) return "boolean";
    if (v instanceof javax.baja.sys.BInteger) return "integer";
    if (v instanceof javax.baja.sys.BDouble) return "double";
    return "constructedValue";
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPriorityValue.class);
}

