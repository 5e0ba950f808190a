// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection this station opened to another one, with its channels.
package com.tridium.fox.sys;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxClientConnection
  extends BFoxConnection
{
  public static final Property channels = newProperty(0, new BFoxChannels.Folder(), null);
  public BFoxChannels getChannels() { return (BFoxChannels)get(channels); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
}
