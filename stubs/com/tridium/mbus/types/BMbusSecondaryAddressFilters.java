// Stand-in for the metering-bus driver's secondary address filters of a scan (com.tridium.mbus.types):
// manufacturer code (three letters), medium, version, known addresses, and whether to scan at
// optimised speeds.
package com.tridium.mbus.types;

import com.tridium.mbus.enums.BMbusDeviceTypeId;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusSecondaryAddressFilters extends BStruct
{
  public static final Property manufacturer = newProperty(0, "", null);
  public String getManufacturer() { return getString(manufacturer); }
  public void setManufacturer(String v) { setString(manufacturer, v, null); }

  public static final Property deviceTypeId = newProperty(0, BMbusDeviceTypeId.reserved, null);
  public BMbusDeviceTypeId getDeviceTypeId() { return (BMbusDeviceTypeId)get(deviceTypeId); }
  public void setDeviceTypeId(BMbusDeviceTypeId v) { set(deviceTypeId, v, null); }

  public static final Property versionNumber = newProperty(0, 0, null);
  public int getVersionNumber() { return getInt(versionNumber); }
  public void setVersionNumber(int v) { setInt(versionNumber, v, null); }

  public static final Property optimiseSpeeds = newProperty(0, false, null);
  public boolean getOptimiseSpeeds() { return getBoolean(optimiseSpeeds); }
  public void setOptimiseSpeeds(boolean v) { setBoolean(optimiseSpeeds, v, null); }

  public static final Property secondaryAddresses = newProperty(0, "", null);
  public String getSecondaryAddresses() { return getString(secondaryAddresses); }
  public void setSecondaryAddresses(String v) { setString(secondaryAddresses, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusSecondaryAddressFilters.class);
}
