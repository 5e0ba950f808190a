// Stand-in for the serial controller driver's point discovery settings
// (com.tridium.andoverAC256.datatypes): the address ranges of the I/O units and of the local
// control units to scan.
package com.tridium.andoverAC256.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverPointDiscoveryConfig extends BStruct
{
  public static final Property iou = newProperty(0, new BRange(), null);
  public BRange getIou() { return (BRange)get(iou); }

  public static final Property lcu = newProperty(0, new BRange(), null);
  public BRange getLcu() { return (BRange)get(lcu); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverPointDiscoveryConfig.class);

  /** A range of unit addresses. */
  public static class BRange extends BStruct
  {
    public static final Property startAddress = newProperty(0, 0, null);
    public int getStartAddress() { return getInt(startAddress); }
    public void setStartAddress(int v) { setInt(startAddress, v, null); }

    public static final Property stopAddress = newProperty(0, 0, null);
    public int getStopAddress() { return getInt(stopAddress); }
    public void setStopAddress(int v) { setInt(stopAddress, v, null); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRange.class);
  }
}
