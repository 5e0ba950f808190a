// Stand-in for the serial controller driver's network (com.tridium.andoverAC256): holds the
// controllers that the driver's device manager lists. It does no communication.
package com.tridium.andoverAC256;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAndoverNetwork extends BDeviceNetwork
{
  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return javax.baja.sys.Sys.getLicenseManager().getFeature("tridium", "andoverAC256"); }

  public Type getDeviceType() { return BAndoverDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverNetwork.class);
}
