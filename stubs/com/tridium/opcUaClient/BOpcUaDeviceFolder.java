// Stand-in for the OPC UA client driver's device folder (com.tridium.opcUaClient).
package com.tridium.opcUaClient;

import com.tridium.ndriver.BNDeviceFolder;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaDeviceFolder extends BNDeviceFolder
{
  public BOpcUaNetwork getOpcUaNetwork() { return (BOpcUaNetwork)getNetwork(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaDeviceFolder.class);
}
