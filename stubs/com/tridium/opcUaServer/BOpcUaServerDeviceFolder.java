// Stand-in for the OPC UA server driver's namespace folder (com.tridium.opcUaServer).
package com.tridium.opcUaServer;

import com.tridium.ndriver.BNDeviceFolder;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerDeviceFolder extends BNDeviceFolder
{
  public BOpcUaServer getOpcUaServer() { return (BOpcUaServer)getNetwork(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerDeviceFolder.class);
}
