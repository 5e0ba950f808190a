// Stand-in for the OPC UA server driver's point folder (com.tridium.opcUaServer.point).
package com.tridium.opcUaServer.point;

import com.tridium.ndriver.point.BNPointFolder;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerPointFolder extends BNPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerPointFolder.class);
}
