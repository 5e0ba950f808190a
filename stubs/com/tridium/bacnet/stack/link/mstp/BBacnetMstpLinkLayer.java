// Stand-in for the BACnet driver's MS/TP link layer (com.tridium.bacnet.stack.link.mstp).
package com.tridium.bacnet.stack.link.mstp;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.link.BBacnetLinkLayer;

public class BBacnetMstpLinkLayer extends BBacnetLinkLayer
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetMstpLinkLayer.class);
}

