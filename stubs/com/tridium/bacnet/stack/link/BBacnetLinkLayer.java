// Stand-in for the BACnet driver's link layer of a network port (com.tridium.bacnet.stack.link).
package com.tridium.bacnet.stack.link;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BBacnetLinkLayer extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetLinkLayer.class);
}

