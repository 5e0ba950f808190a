// Stand-in for the OPC UA client driver's point extension of a device (com.tridium.opcUaClient.point).
package com.tridium.opcUaClient.point;

import com.tridium.ndriver.point.BNPointDeviceExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientPointDeviceExt extends BNPointDeviceExt
{
  public Type getProxyExtType() { return BOpcUaClientProxyExt.TYPE; }
  public Type getPointFolderType() { return BOpcUaClientPointFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientPointDeviceExt.class);
}
