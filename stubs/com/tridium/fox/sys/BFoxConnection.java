// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a fox connection, with the
// channels (file transfer, ...) it carries.
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxConnection extends BComponent
{
  public abstract BFoxChannels getChannels();

  /** The protocol session under the connection. */
  public com.tridium.fox.session.FoxSession session() { return null; }

  /** True when the connection runs over TLS (foxs). */
  public boolean getUseFoxs() { return false; }

  /** The objects this connection works for (such as the remote station's proxy). */
  public void addConnectionTarget(Object target) { targets.add(target); }
  public void removeConnectionTarget(Object target) { targets.remove(target); }
  private final java.util.Set<Object> targets = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** The component this connection is for (such as the remote station's proxy): a target of the class, else the nearest ancestor of it. */
  public <T> java.util.Optional<T> getConnectionTarget(Class<T> cls)
  {
    for (Object t : targets) if (cls.isInstance(t)) return java.util.Optional.of(cls.cast(t));
    for (javax.baja.sys.BComplex c = getParent(); c != null; c = c.getParent())
      if (cls.isInstance(c)) return java.util.Optional.of(cls.cast(c));
    return java.util.Optional.empty();
  }

  /** The connection's state, as text. */
  public static final Property state = newProperty(Flags.READONLY | Flags.TRANSIENT, "disconnected", null);
  public String getState() { return getPeer() != null ? "connected" : getString(state); }

  public BAbsTime getLastConnectTime() { return lastConnectTime; }
  public BAbsTime getLastDisconnectTime() { return lastDisconnectTime; }
  public String getLastDisconnectCause() { return lastDisconnectCause; }
  public BAbsTime getLastFailureTime() { return lastFailureTime; }
  public String getLastFailureCause() { return lastFailureCause; }
  public BAbsTime getNextAttemptTime() { return BAbsTime.NULL; }

  protected volatile BAbsTime lastConnectTime = BAbsTime.NULL, lastDisconnectTime = BAbsTime.NULL, lastFailureTime = BAbsTime.NULL;
  protected volatile String lastDisconnectCause = "", lastFailureCause = "";

  /** The connection on the other side, in this process; null while not connected. */
  public BFoxConnection getPeer() { return peer; }
  public void setPeer(BFoxConnection peer)
  {
    if (peer != null) lastConnectTime = BAbsTime.now();
    else if (this.peer != null) { lastDisconnectTime = BAbsTime.now(); lastDisconnectCause = "closed"; }
    BFoxConnection old = this.peer;
    this.peer = peer;
    if ((old == null) == (peer == null)) return;
    boolean client = this instanceof BFoxClientConnection;
    java.util.Optional<NiagaraStation> station = getConnectionTarget(NiagaraStation.class);
    if (!station.isPresent()) return;
    if (peer != null) { if (client) station.get().clientOpened(); else station.get().serverOpened(); }
    else { if (client) station.get().clientClosed(); else station.get().serverClosed(); }
  }
  private volatile BFoxConnection peer;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);
}
