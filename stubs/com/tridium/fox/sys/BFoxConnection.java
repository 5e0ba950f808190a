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

  /** True when the connection runs over TLS (foxs). */
  public boolean getUseFoxs() { return false; }

  /** The component this connection is for (such as the remote station's proxy): the nearest ancestor of the class. */
  public <T> java.util.Optional<T> getConnectionTarget(Class<T> cls)
  {
    for (javax.baja.sys.BComplex c = getParent(); c != null; c = c.getParent())
      if (cls.isInstance(c)) return java.util.Optional.of(cls.cast(c));
    return java.util.Optional.empty();
  }

  /** The connection on the other side, in this process; null while not connected. */
  public BFoxConnection getPeer() { return peer; }
  public void setPeer(BFoxConnection peer) { this.peer = peer; }
  private volatile BFoxConnection peer;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);
}
