// Stand-in for the BACnet driver's network port: one link with its poll service (com.tridium.bacnet.stack.network).
package com.tridium.bacnet.stack.network;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.BBacnetMultiPoll;

public class BNetworkPort extends BComponent
{
  public static final Property pollService = newProperty(0, new BBacnetMultiPoll(), null);
  public BBacnetMultiPoll getPollService() { return (BBacnetMultiPoll)get(pollService); }

  public static final Property link = newProperty(0, new com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer(), null);
  public com.tridium.bacnet.stack.link.BBacnetLinkLayer getLink() { return (com.tridium.bacnet.stack.link.BBacnetLinkLayer)get(link); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkPort.class);
}

