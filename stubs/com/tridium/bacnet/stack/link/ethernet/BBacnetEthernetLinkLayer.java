// Stand-in for the BACnet driver's Ethernet link layer (com.tridium.bacnet.stack.link.ethernet).
package com.tridium.bacnet.stack.link.ethernet;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.link.BBacnetLinkLayer;

public class BBacnetEthernetLinkLayer extends BBacnetLinkLayer
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetEthernetLinkLayer.class);
}

