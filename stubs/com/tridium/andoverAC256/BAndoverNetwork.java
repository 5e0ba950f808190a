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

  /** Starts a console job on the network's controllers; the ord of the job. */
  public javax.baja.naming.BOrd submitConsoleJob() { return new com.tridium.andoverAC256.job.BAndoverConsoleJob().submit(null); }

  public Type getDeviceType() { return BAndoverDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverNetwork.class);
}
