// Stand-in for the serial controller driver's network (com.tridium.andoverAC256): holds the
// controllers that the driver's device manager lists. It does no communication.
package com.tridium.andoverAC256;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverNetwork extends BDeviceNetwork
{
  public Type getDeviceType() { return BAndoverDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverNetwork.class);
}
