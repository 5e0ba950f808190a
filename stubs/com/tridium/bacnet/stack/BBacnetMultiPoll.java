// Stand-in for the BACnet driver's poll service: polls the points of a port's devices with a number of threads (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetMultiPoll extends BComponent
{
  public static final Property numberOfThreads = newProperty(0, 1, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetMultiPoll.class);
}

