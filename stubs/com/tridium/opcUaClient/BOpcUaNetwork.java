// Stand-in for the OPC UA client driver's network (com.tridium.opcUaClient).
package com.tridium.opcUaClient;

import com.tridium.ndriver.BNNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaNetwork extends BNNetwork
{
  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "opcUaClient"); }

  public Type getDeviceType() { return BOpcUaDevice.TYPE; }
  public Type getDeviceFolderType() { return BOpcUaDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaNetwork.class);
}
