// Stand-in for the metering-bus driver's TCP/IP network (com.tridium.mbus.BMbusTcpIpNetwork): meters
// reached through a gateway, at one baud rate. It does no communication.
package com.tridium.mbus;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusTcpIpNetwork extends BAbstractMbusNetwork
{
  public javax.baja.license.Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "mbus"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusTcpIpNetwork.class);
}
