// Stand-in for the BACnet driver's date and time (here: the moment, in milliseconds) (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDateTime extends BStruct
{
  public static final Property millis = newProperty(0, 0L, null);
  public long getMillis() { return getLong(millis); }
  public void setMillis(long v) { setLong(millis, v, null); }

  public BAbsTime toAbsTime() { return BAbsTime.make(getMillis()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDateTime.class);
}

