// Stand-in for the OPC UA client driver's proxy extension of a method call point (com.tridium.opcUaClient.point).
package com.tridium.opcUaClient.point;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaMethodProxyExt extends BOpcUaClientProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaMethodProxyExt.class);
}
