// Stand-in for the BACnet driver's any value: one primitive of a chosen application tag (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import javax.baja.sys.BSimple;

public class BBacnetAny extends BStruct
{
  public static final Property value = newProperty(0, BBacnetNull.DEFAULT, null);

  /** The application tag of the value (0 null, 1 boolean, 2 unsigned, ...). */
  public int getChoice()
  {
    BSimple v = getValue();
    if (v instanceof BBacnetNull) return 0;
    if (v instanceof javax.baja.sys.BBoolean) return 1;
    if (v instanceof BBacnetUnsigned) return 2;
    if (v instanceof javax.baja.sys.BInteger) return 3;
    if (v instanceof javax.baja.sys.BFloat) return 4;
    if (v instanceof javax.baja.sys.BDouble) return 5;
    if (v instanceof BBacnetOctetString) return 6;
    if (v instanceof javax.baja.sys.BString) return 7;
    if (v instanceof BBacnetBitString) return 8;
    if (v instanceof javax.baja.sys.BEnum) return 9;
    if (v instanceof BBacnetDate) return 10;
    if (v instanceof BBacnetTime) return 11;
    return 12;
  }

  public BSimple getValue() { return (BSimple)get(value); }
  public void setAny(BSimple v, Context cx) { set(value, v, cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAny.class);
}

