// Stand-in for the developer driver toolkit's device (com.tridium.ndriver): a field device of an
// NNetwork; status, ping and faults come from the driver framework's device.
package com.tridium.ndriver;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNDevice extends BDevice
{
  /** How deep the browser point manager subscribes under the device. */
  public int getPointManagerSubscribeDepth() { return 3; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDevice.class);
}
