// Stand-in for the OPC UA server driver's exposed points of a namespace (com.tridium.opcUaServer.point).
package com.tridium.opcUaServer.point;

import com.tridium.ndriver.point.BNPointDeviceExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerPointDeviceExt extends BNPointDeviceExt
{
  public Type getProxyExtType() { return BOpcUaServerProxyExt.TYPE; }
  public Type getPointFolderType() { return BOpcUaServerPointFolder.TYPE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerPointDeviceExt.class);
}
