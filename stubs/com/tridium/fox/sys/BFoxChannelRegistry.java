// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the prototypes of the channels
// that every fox connection offers, by channel name.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxChannelRegistry
  extends BComponent
{
  public static BFoxChannelRegistry getPrototype() { return PROTOTYPE; }

  private static final BFoxChannelRegistry PROTOTYPE = new BFoxChannelRegistry();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);
}
