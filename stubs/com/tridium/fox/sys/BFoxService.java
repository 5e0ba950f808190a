// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the station's fox service,
// holding the connections that other stations opened to it; it listens on no port.
package com.tridium.fox.sys;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxService
  extends BAbstractService
{
  public static final Property serverConnections = newProperty(0, new BServerConnections(), null);
  public BServerConnections getServerConnections() { return (BServerConnections)get(serverConnections); }

  public static final Property foxPort = newProperty(0, new javax.baja.firewall.BServerPort(1911), null);
  public javax.baja.firewall.BServerPort getFoxPort() { return (javax.baja.firewall.BServerPort)get(foxPort); }

  public static final Property foxsEnabled = newProperty(0, false, null);
  public boolean getFoxsEnabled() { return getBoolean(foxsEnabled); }

  public static final Property foxsPort = newProperty(0, new javax.baja.firewall.BServerPort(4911), null);
  public javax.baja.firewall.BServerPort getFoxsPort() { return (javax.baja.firewall.BServerPort)get(foxsPort); }

  public com.tridium.fox.session.FoxServer getFoxServer() { return foxServer; }

  /** Told of the server connections that other stations open and close. */
  public interface FoxServerConnectionListener
  {
    BFoxServerConnection getPersistentConnection(com.tridium.fox.session.FoxSession session, com.tridium.fox.message.FoxMessage remoteHello);
    void serverConnectionCreated(BFoxServerConnection connection, com.tridium.fox.session.FoxSession session, com.tridium.fox.message.FoxMessage remoteHello);
    void serverConnectionClosed(BFoxServerConnection connection, Throwable reason);
  }

  public void registerServerConnectionListener(FoxServerConnectionListener l) { listeners.add(l); }
  public void unregisterServerConnectionListener(FoxServerConnectionListener l) { listeners.remove(l); }

  /** A server connection of the name, kept under the server connections while its station is there. */
  public BFoxServerConnection makePersistentServerConnection(String name)
  {
    BFoxServerConnection c = new BFoxServerConnection();
    c.setPersistent(true);
    return c;
  }

  /**
   * The peer's client connection connects to this station: the listeners get the hello; the
   * connection a listener names (else a new one under the server connections) becomes its peer.
   */
  public BFoxServerConnection accept(BFoxConnection client, com.tridium.fox.message.FoxMessage remoteHello)
  {
    BFoxServerConnection conn = null;
    for (FoxServerConnectionListener l : listeners)
      if ((conn = l.getPersistentConnection(null, remoteHello)) != null) break;
    if (conn == null)
    {
      conn = new BFoxServerConnection();
      getServerConnections().add(null, conn);
      for (FoxServerConnectionListener l : listeners) l.serverConnectionCreated(conn, null, remoteHello);
    }
    conn.setPeer(client);
    client.setPeer(conn);
    return conn;
  }

  private final com.tridium.fox.session.FoxServer foxServer = new com.tridium.fox.session.FoxServer();
  private final java.util.List<FoxServerConnectionListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);
}
