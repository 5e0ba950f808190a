// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a fox connection, with the
// channels (file transfer, ...) it carries.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxConnection extends BComponent
{
  public abstract BFoxChannels getChannels();

  /** The protocol session under the connection. */
  public com.tridium.fox.session.FoxSession session() { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);
}
