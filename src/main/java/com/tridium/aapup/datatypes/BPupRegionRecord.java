/*
 * Component describing one region on a controller. It holds the unit's number, serial number,
 * controller type and firmware version. It also holds the region's number, size, type, name, lock
 * flag and available buffer size. Records are children of a device's regions container, and list
 * collects them from there.
 */
package com.tridium.aapup.datatypes;

import com.tridium.aapup.BPupDevice;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is used to model the data used by the pup driver for a
 * region on a controller.
 *
 * 
 */
public class BPupRegionRecord
  extends BComponent
{  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property unitNumber = newProperty(0, 0, null);
  public int getUnitNumber() { return getInt(unitNumber); }
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

  /**
   * The -1 default differs from the 0 defaults of the other numeric fields, so a record whose
   * serial number was never set can be told apart from one set to 0.
   */
  public static final Property serialNumber = newProperty(0, -1, null);
  public int getSerialNumber() { return getInt(serialNumber); }
  public void setSerialNumber(int v) { setInt(serialNumber, v, null); }

  public static final Property controllerType = newProperty(0, 0, null);
  public int getControllerType() { return getInt(controllerType); }
  public void setControllerType(int v) { setInt(controllerType, v, null); }

  /**
   * Firmware version is a double shown with two decimal places, so 1.5 displays as 1.50.
   */
  public static final Property firmwareVersion = newProperty(0, 0.0, BFacets.makeNumeric(2));
  public double getFirmwareVersion() { return getDouble(firmwareVersion); }
  public void setFirmwareVersion(double v) { setDouble(firmwareVersion, v, null); }

  public static final Property regionNumber = newProperty(0, 0, null);
  public int getRegionNumber() { return getInt(regionNumber); }
  public void setRegionNumber(int v) { setInt(regionNumber, v, null); }

  public static final Property regionSize = newProperty(0, 0, null);
  public int getRegionSize() { return getInt(regionSize); }
  public void setRegionSize(int v) { setInt(regionSize, v, null); }

  public static final Property regionType = newProperty(0, 0, null);
  public int getRegionType() { return getInt(regionType); }
  public void setRegionType(int v) { setInt(regionType, v, null); }

  public static final Property regionName = newProperty(0, "", null);
  public String getRegionName() { return getString(regionName); }
  public void setRegionName(String v) { setString(regionName, v, null); }

  public static final Property regionLock = newProperty(0, false, null);
  public boolean getRegionLock() { return getBoolean(regionLock); }
  public void setRegionLock(boolean v) { setBoolean(regionLock, v, null); }

  public static final Property availableBufferSize = newProperty(0, 0, null);
  public int getAvailableBufferSize() { return getInt(availableBufferSize); }
  public void setAvailableBufferSize(int v) { setInt(availableBufferSize, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupRegionRecord.class);
  
////////////////////////////////////////////////////////////////
// Public Methods 
////////////////////////////////////////////////////////////////      
  
  /**
   * Returns the array of region records for a PUP device.
   * @return array of region record components
   */
  public static BPupRegionRecord[] list(BPupDevice device)
  {
    // Filtering by class leaves out any other children of the regions container, and the cast to
    // BPupRegionRecord[] relies on getChildren returning an array of the requested class.
    return (BPupRegionRecord[])(device.getRegions().getChildren(BPupRegionRecord.class));
  }

}
