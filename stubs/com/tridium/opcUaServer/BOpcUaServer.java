// Stand-in for the OPC UA server driver's network (the station's server; its namespaces are its devices) (com.tridium.opcUaServer).
package com.tridium.opcUaServer;

import com.tridium.ndriver.BNNetwork;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServer extends BNNetwork
{
  public Type getDeviceType() { return BOpcUaNamespace.TYPE; }
  public Type getDeviceFolderType() { return BOpcUaServerDeviceFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServer.class);
}
