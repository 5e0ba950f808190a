// Stand-in for the OPC UA server driver's export of a string point (com.tridium.opcUaServer.export).
package com.tridium.opcUaServer.export;

import com.tridium.opcUaServer.point.BOpcUaServerProxyExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringExport extends BOpcUaServerProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringExport.class);
}
