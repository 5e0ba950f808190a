// Stand-in for the developer driver toolkit's device (com.tridium.ndriver): a field device of an
// NNetwork; status, ping and faults come from the driver framework's device.
package com.tridium.ndriver;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNDevice extends BDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDevice.class);
}
