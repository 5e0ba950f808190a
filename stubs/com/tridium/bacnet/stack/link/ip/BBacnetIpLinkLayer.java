// Stand-in for the BACnet driver's BACnet/IP link layer (UDP on this machine in this stand-in) (com.tridium.bacnet.stack.link.ip).
package com.tridium.bacnet.stack.link.ip;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.link.BBacnetLinkLayer;

public class BBacnetIpLinkLayer extends BBacnetLinkLayer
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetIpLinkLayer.class);
}

