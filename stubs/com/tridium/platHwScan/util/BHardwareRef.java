// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): one
// row of a board's hardware reference table: its reference number (as printed on the board), where
// it is, what it is, its port type and the status the scan found.
package com.tridium.platHwScan.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;

public class BHardwareRef
  extends BStruct
{
  public static final Property reference = newProperty(1, "", null);
  public static final Property location = newProperty(1, "", null);
  public static final Property description = newProperty(1, "", null);
  public static final Property portType = newProperty(1, BPortTypeEnum.noPort, null);
  public static final Property status = newProperty(1, BHwScanStatusEnum.none, null);

  public BHardwareRef() {}

  /** A reference that is no port: its number, location and description. */
  public BHardwareRef(int index, String location, String description)
  {
    this(String.valueOf(index), location, description, BPortTypeEnum.noPort, BHwScanStatusEnum.none);
  }

  public BHardwareRef(String reference, String location, String description, BPortTypeEnum portType, BHwScanStatusEnum status)
  {
    setString(BHardwareRef.reference, reference, null);
    setString(BHardwareRef.location, location, null);
    setString(BHardwareRef.description, description, null);
    set(BHardwareRef.portType, portType, null);
    set(BHardwareRef.status, status, null);
  }

  public String getReference() { return getString(reference); }
  public String getLocation() { return getString(location); }
  public String getDescription() { return getString(description); }
  public BPortTypeEnum getPortType() { return (BPortTypeEnum)get(portType); }
  public BHwScanStatusEnum getStatus() { return (BHwScanStatusEnum)get(status); }

  @Override
  public String toString() { return getReference() + " " + getLocation() + " " + getDescription(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHardwareRef.class);
}
