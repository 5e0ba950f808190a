/*
 * Struct describing a device discovery scan: the address range to scan, whether it searches by
 * serial or unit number, and an ord to the controller list resource.
 */
package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This struct is used to define an address range to scan.
 * 
 *
 */
public class BPupDeviceDiscoveryConfig
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property startAddress = newProperty(0, 0, null);
  public int getStartAddress() { return getInt(startAddress); }
  public void setStartAddress(int v) { setInt(startAddress, v, null); }

  /**
   * The default range 0 to 65534 stops one below 65535, the unit number the unsolicited receiver
   * treats as broadcast; nothing here checks that start is not above stop.
   */
  public static final Property stopAddress = newProperty(0, 65534, null);
  public int getStopAddress() { return getInt(stopAddress); }
  public void setStopAddress(int v) { setInt(stopAddress, v, null); }

  /**
   * True labels the search as by serial number and false as by unit number, so the default is a
   * unit number search.
   */
  public static final Property searchBy = newProperty(0, false, BFacets.makeBoolean("search using serial number", "search using unit number"));
  public boolean getSearchBy() { return getBoolean(searchBy); }
  public void setSearchBy(boolean v) { setBoolean(searchBy, v, null); }

  public static final Property controllerList = newProperty(0, BOrd.make("module://aapup/com/tridium/aapup/deviceTypes.xml"), null);
  public BOrd getControllerList() { return (BOrd)get(controllerList); }
  public void setControllerList(BOrd v) { set(controllerList, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupDeviceDiscoveryConfig.class);
  
}
