/*
 * Finds the Orion extension on a driver device. A slot named "Orion" wins if it holds a
 * BOrionDeviceExt; otherwise the first such property in slot order is used, and null is returned
 * if there is none.
 */
package com.tridium.orion;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOrionDeviceExt extends BDeviceExt
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionDeviceExt.class);


///////////////////////////////////////////////////////////////////////////
// Static Methods
///////////////////////////////////////////////////////////////////////////
  
  public static BOrionDeviceExt getOrionDeviceExt(BDevice device)
  {
    // look for the extension named "Orion"
    BValue v = device.get("Orion");
    // A null value, or a non-Orion value in a slot named "Orion", fails this check and falls
    // through to the scan.
    if (v != null && v instanceof BOrionDeviceExt)
      return (BOrionDeviceExt)v;
    // if not found, look for first instance of BOrionDeviceExt in slot iteration order.
    for(SlotCursor<Property> c = device.getProperties(); c.next(BOrionDeviceExt.class); )
      return (BOrionDeviceExt)c.get();
    return null;
  }
  
  public static BOrionDeviceExt getOrionDeviceExt(BDeviceExt ext)
  {
    if (ext instanceof BOrionDeviceExt)
      return (BOrionDeviceExt)ext;
    // Any other extension is resolved through the device it belongs to.
    return getOrionDeviceExt(ext.getDevice());
  }

}
