// Stand-in for the serial controller driver's status readings (com.tridium.andoverAC256.datatypes):
// how many I/O units and local control units the controller reported attached.
package com.tridium.andoverAC256.datatypes;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPrintStatusReadings extends BComponent
{
  public static final Property numberAttachedIOUs = newProperty(0, 0, null);
  public int getNumberAttachedIOUs() { return getInt(numberAttachedIOUs); }
  public void setNumberAttachedIOUs(int v) { setInt(numberAttachedIOUs, v, null); }

  public static final Property numberLCUs = newProperty(0, 0, null);
  public int getNumberLCUs() { return getInt(numberLCUs); }
  public void setNumberLCUs(int v) { setInt(numberLCUs, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrintStatusReadings.class);
}
