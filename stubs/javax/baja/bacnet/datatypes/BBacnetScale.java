// Stand-in for the BACnet driver's scale: a real factor or an integer (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetScale extends BStruct
{
  public static final Property choice = newProperty(0, 0, null);
  public static final Property value = newProperty(0, 1d, null);

  /** 0 a real factor, 1 an integer. */
  public int getChoice() { return getInt(choice); }
  public void setScale(double v, Context cx) { setInt(choice, 0, cx); setDouble(value, v, cx); }
  public void setScale(int v, Context cx) { setInt(choice, 1, cx); setDouble(value, v, cx); }

  public String toString(Context cx) { double v = getDouble(value); return getChoice() == 1 ? String.valueOf((int)v) : String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetScale.class);
}

