// Stand-in for the OPC UA server driver's network (the station's server; its namespaces are its devices) (com.tridium.opcUaServer).
package com.tridium.opcUaServer;

import com.tridium.ndriver.BNNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServer extends BNNetwork
{
  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "opcUaServer"); }

  public Type getDeviceType() { return BOpcUaNamespace.TYPE; }
  public Type getDeviceFolderType() { return BOpcUaServerDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServer.class);
}
