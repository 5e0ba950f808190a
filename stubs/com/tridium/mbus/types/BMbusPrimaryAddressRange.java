// Stand-in for the metering-bus driver's primary address range (com.tridium.mbus.types): the range of
// primary addresses to scan (0 to 250).
package com.tridium.mbus.types;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusPrimaryAddressRange extends BStruct
{
  public static final Property start = newProperty(0, 0, null);
  public int getStart() { return getInt(start); }
  public void setStart(int v) { setInt(start, v, null); }

  public static final Property end = newProperty(0, 250, null);
  public int getEnd() { return getInt(end); }
  public void setEnd(int v) { setInt(end, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusPrimaryAddressRange.class);
}
