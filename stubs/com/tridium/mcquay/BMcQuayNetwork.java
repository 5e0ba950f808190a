// Stand-in for the controller driver's network (com.tridium.mcquay): holds the devices and device
// folders that the driver's device manager lists. It does no communication.
package com.tridium.mcquay;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayNetwork extends BDeviceNetwork
{
  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return javax.baja.sys.Sys.getLicenseManager().getFeature("tridium", "mcquay"); }

  public Type getDeviceType() { return BMcQuayDevice.TYPE; }
  public Type getDeviceFolderType() { return BMcQuayDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayNetwork.class);
}
