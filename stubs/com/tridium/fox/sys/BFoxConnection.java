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

  /** The protocol session under the connection; null while the connection is not open. */
  public com.tridium.fox.session.FoxSession session()
  {
    com.tridium.fox.session.FoxWire w = wire;
    if (w == null) return null;
    BFoxConnection conn = this;
    return new com.tridium.fox.session.FoxSession()
    {
      public Object conn() { return conn; }
      public String getRemoteHost() { return w.getRemoteHello().getString("hostName", "localhost"); }
      public int getRemotePort() { return w.getSocket().getPort(); }
      public java.net.Socket getSocket() { return w.getSocket(); }
      public com.tridium.fox.message.FoxMessage getRemoteHello() { return w.getRemoteHello(); }
      /** A client's: the id the station knows this session by (its hello names it). */
      public String getRemoteId() { return w.getRemoteHello().getString("sessionId", getRemoteHost()); }
    };
  }

  /** The id the station knows the session by (a station's fox service gives it its sessions); null when none. */
  volatile String sessionId;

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
  public String getState() { return getString(state); }

  /** When the connection last opened and closed (and why), and last failed to open (and why). */
  public static final Property lastConnectTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property lastDisconnectTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property lastDisconnectCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property lastFailureTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public static final Property lastFailureCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public BAbsTime getLastConnectTime() { return (BAbsTime)get(lastConnectTime); }
  public BAbsTime getLastDisconnectTime() { return (BAbsTime)get(lastDisconnectTime); }
  public String getLastDisconnectCause() { return getString(lastDisconnectCause); }
  public BAbsTime getLastFailureTime() { return (BAbsTime)get(lastFailureTime); }
  public String getLastFailureCause() { return getString(lastFailureCause); }

  /** A failed attempt to open the connection. */
  protected void failed(Exception e)
  {
    set(lastFailureTime, BAbsTime.now(), null);
    setString(lastFailureCause, String.valueOf(e.getMessage()), null);
  }
  public BAbsTime getNextAttemptTime() { return BAbsTime.NULL; }


  /** The wire of the open session; null while not connected. */
  public com.tridium.fox.session.FoxWire getWire() { return wire; }

  /** The session opened on the wire: requests and circuits from the other side reach the channels. */
  protected void opened(com.tridium.fox.session.FoxWire w)
  {
    wire = w;
    set(lastConnectTime, BAbsTime.now(), null);
    setString(state, "connected", null);
    w.start(new com.tridium.fox.session.FoxWire.Handler()
    {
      public com.tridium.fox.session.FoxResponse request(com.tridium.fox.session.FoxRequest req) throws Throwable
      {
        // served as the session's user, as the station serves a signed-in session
        javax.baja.user.BUser before = javax.baja.user.BUser.setCurrentAuthenticatedUser(getSessionUser());
        try { return channel(req.channel).process(req); }
        finally { javax.baja.user.BUser.setCurrentAuthenticatedUser(before); }
      }

      public void circuitOpened(String channel, com.tridium.fox.session.FoxCircuit c)
      {
        try { channel(channel).circuitOpened(c); }
        catch (Throwable e) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.WARNING, channel + "." + c.command, e); c.close(); }
      }

      public void closed(Throwable cause) { BFoxConnection.this.closed(w, cause); }
    });
    notifyTarget(true);
  }

  /** The session ended (closed by either side, or the socket failed). */
  protected void closed(com.tridium.fox.session.FoxWire w, Throwable cause)
  {
    if (wire != w) return;
    wire = null;
    set(lastDisconnectTime, BAbsTime.now(), null);
    setString(lastDisconnectCause, cause == null ? "closed" : String.valueOf(cause), null);
    setString(state, "disconnected", null);
    for (BFoxChannel c : getChannels().getChildren(BFoxChannel.class))
      try { c.sessionClosed(cause); }
      catch (Exception e) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.FINE, "channel " + c.getChannelName(), e); }
    notifyTarget(false);
  }

  /** The channel of the name on this connection (made from the registry's prototype). */
  BFoxChannel channel(String name) throws com.tridium.fox.session.InvalidCommandException
  {
    javax.baja.sys.BValue kid = getChannels().get(name);
    if (kid instanceof BFoxChannel) return (BFoxChannel)kid;
    if (BFoxChannelRegistry.getPrototype().get(name) == null) declaredChannel(name);
    if (BFoxChannelRegistry.getPrototype().get(name) == null) throw new com.tridium.fox.session.InvalidCommandException("no channel " + name);
    BFoxChannel made = getChannels().get(name, BFoxChannel.TYPE);
    try { made.sessionOpened(); }
    catch (Exception e) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.WARNING, "channel " + name, e); }
    return made;
  }

  /** A channel that a module declares among its types (see Registry.getConcreteTypes) becomes the prototype of its name. */
  private static synchronized void declaredChannel(String name)
  {
    BFoxChannelRegistry reg = BFoxChannelRegistry.getPrototype();
    for (javax.baja.registry.TypeInfo t : Sys.getRegistry().getConcreteTypes(BFoxChannel.TYPE.getTypeInfo()))
    {
      try
      {
        BFoxChannel c = (BFoxChannel)t.getType().getInstance();
        if (name.equals(c.getChannelName()) && reg.get(name) == null) reg.add(name, c);
      }
      catch (RuntimeException noInstance) {}
    }
  }

  private void notifyTarget(boolean open)
  {
    boolean client = this instanceof BFoxClientConnection;
    java.util.Optional<NiagaraStation> station = getConnectionTarget(NiagaraStation.class);
    if (!station.isPresent()) return;
    try
    {
      if (open) { if (client) station.get().clientOpened(); else station.get().serverOpened(); }
      else { if (client) station.get().clientClosed(); else station.get().serverClosed(); }
    }
    catch (RuntimeException e) { java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.WARNING, "station callback", e); }
  }

  /** The user the session runs as: the stand-in has no sign-in, so a user named after the other side's station. */
  public synchronized javax.baja.user.BUser getSessionUser()
  {
    if (sessionUser == null) sessionUser = new javax.baja.user.BUser();
    return sessionUser;
  }
  private javax.baja.user.BUser sessionUser;

  /** Close the session from this side. */
  public void disconnect()
  {
    com.tridium.fox.session.FoxWire w = wire;
    if (w != null) w.close();
  }

  private volatile com.tridium.fox.session.FoxWire wire;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnection.class);
}
