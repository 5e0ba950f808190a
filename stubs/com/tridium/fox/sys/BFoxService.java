// Stand-in for the framework's fox protocol (com.tridium.fox.sys): the station's fox service. While
// running it listens on its fox port (and, with foxs enabled, for TLS on its foxs port) on this
// machine's loopback address only; each session another
// station opens becomes a server connection (a persistent one a listener names, else a new one under
// serverConnections). Its multicast server answers the roll calls of station discovery (Learn).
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

  public static final Property foxEnabled = newProperty(0, true, null);
  public boolean getFoxEnabled() { return getBoolean(foxEnabled); }

  public static final Property foxsOnly = newProperty(0, false, null);
  public boolean getFoxsOnly() { return getBoolean(foxsOnly); }

  public static final Property foxsEnabled = newProperty(0, false, null);
  public boolean getFoxsEnabled() { return getBoolean(foxsEnabled); }

  /** The alias of the server certificate foxs connections are made with. */
  public static final Property foxsCert = newProperty(0, "tridium", null);
  public String getFoxsCert() { return getString(foxsCert); }
  public void setFoxsCert(String v) { setString(foxsCert, v, null); }

  /** The lowest TLS version foxs connections accept. */
  public static final Property foxsMinProtocol = newProperty(0, javax.baja.security.crypto.BSslTlsEnum.DEFAULT, null);
  public javax.baja.security.crypto.BSslTlsEnum getFoxsMinProtocol() { return (javax.baja.security.crypto.BSslTlsEnum)get(foxsMinProtocol); }
  public void setFoxsMinProtocol(javax.baja.security.crypto.BSslTlsEnum v) { set(foxsMinProtocol, v, null); }

  public static final Property foxsPort = newProperty(0, new javax.baja.firewall.BServerPort(4911), null);
  public javax.baja.firewall.BServerPort getFoxsPort() { return (javax.baja.firewall.BServerPort)get(foxsPort); }

  /** The group of cipher suites the foxs (TLS) server offers. */
  public static final Property cipherSuiteGroup = newProperty(0, javax.baja.security.crypto.BTlsCipherSuiteGroup.DEFAULT, null);
  public javax.baja.security.crypto.BTlsCipherSuiteGroup getCipherSuiteGroup() { return (javax.baja.security.crypto.BTlsCipherSuiteGroup)get(cipherSuiteGroup); }
  public void setCipherSuiteGroup(javax.baja.security.crypto.BTlsCipherSuiteGroup v) { set(cipherSuiteGroup, v, null); }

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
    BServerConnections folder = getServerConnections();
    String slot = javax.baja.naming.SlotPath.escape(name);
    javax.baja.sys.BValue old = folder.get(slot);
    if (old instanceof BFoxServerConnection) return (BFoxServerConnection)old;
    BFoxServerConnection c = new BFoxServerConnection();
    c.setPersistent(true);
    folder.add(slot, c);
    return c;
  }

  public void started() throws Exception
  {
    super.started();
    // the channels the station's modules declare are offered on its connections
    Sys.getRegistry().getConcreteTypes(BFoxChannel.TYPE.getTypeInfo());
    listen();
    listenFoxs();
    try { foxServer.getMulticastServer().start(this::rollcallAnswer); }
    catch (java.io.IOException e) { java.util.logging.Logger.getLogger("fox").warning("fox service answers no roll calls: " + e); }
  }

  /** What the service tells a roll call of its station: its name, this host, and the port and scheme it is reached at; null while it listens on none. */
  private String rollcallAnswer()
  {
    if (getListeningPort() < 0 && foxsServer == null) return null;
    BLearnStation s = new BLearnStation(Sys.getStation().getStationName());
    s.set(BLearnStation.hostName, javax.baja.sys.BString.make("localhost"));
    s.set(BLearnStation.address, javax.baja.sys.BString.make(java.net.InetAddress.getLoopbackAddress().getHostAddress()));
    boolean foxs = getFoxsOnly() || getListeningPort() < 0;
    s.setInt(BLearnStation.foxPort, foxs ? getFoxsPort().getBindingPort() : getListeningPort(), null);
    s.set(BLearnStation.scheme, javax.baja.sys.BString.make(foxs ? "foxs" : "fox"));
    return Learn.answer(s);
  }

  public void stopped() throws Exception
  {
    foxServer.getMulticastServer().stop();
    close();
    closeFoxs();
    super.stopped();
  }

  public void changed(Property p, javax.baja.sys.Context cx)
  {
    super.changed(p, cx);
    if (p == foxPort && isRunning()) listen();
    if ((p == foxsPort || p == foxsEnabled || p == foxsCert) && isRunning()) listenFoxs();
  }

  /**
   * While foxs is enabled, a TLS listener on the foxs port of the loopback address: its sockets from
   * the crypto manager's server socket factory, with the key store's foxsCert entry.
   */
  private synchronized void listenFoxs()
  {
    closeFoxs();
    int port = getFoxsPort().getBindingPort();
    if (!getFoxsEnabled() || port <= 0) return;
    try
    {
      java.net.ServerSocket ss = javax.baja.security.crypto.CertManagerFactory.getInstance().getServerSocketFactory(
        new javax.baja.nre.security.ServerTlsParameters(getFoxsMinProtocol().getTag(), getFoxsCert(), null, false)).createServerSocket();
      foxsServer = bind(ss, port, "foxs:listen:");
    }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("fox").warning("fox service cannot listen for foxs on port " + port + ": " + e);
    }
  }

  private synchronized void closeFoxs()
  {
    if (foxsServer == null) return;
    try { foxsServer.close(); } catch (java.io.IOException e) {}
    foxsServer = null;
  }
  private volatile java.net.ServerSocket foxsServer;

  /** (Re)binds the listening socket to the fox port on the loopback address; port 0 listens on none. */
  private synchronized void listen()
  {
    close();
    int port = getFoxPort().getBindingPort();
    if (port <= 0) return;
    try
    {
      server = bind(new java.net.ServerSocket(), port, "fox:listen:");
    }
    catch (java.io.IOException e)
    {
      java.util.logging.Logger.getLogger("fox").warning("fox service cannot listen on port " + port + ": " + e);
    }
  }

  private synchronized void close()
  {
    if (server == null) return;
    try { server.close(); } catch (java.io.IOException e) {}
    server = null;
  }

  /** The port the service listens on; -1 when it listens on none. */
  public int getListeningPort() { java.net.ServerSocket ss = server; return ss == null ? -1 : ss.getLocalPort(); }

  /** Binds the socket to the port on the loopback address and accepts its sessions on a thread of its own. */
  private java.net.ServerSocket bind(java.net.ServerSocket ss, int port, String threadName) throws java.io.IOException
  {
    ss.setReuseAddress(true);
    ss.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
    Thread t = new Thread(() -> acceptLoop(ss), threadName + port);
    t.setDaemon(true);
    t.start();
    return ss;
  }

  private void acceptLoop(java.net.ServerSocket ss)
  {
    while (!ss.isClosed())
    {
      try
      {
        java.net.Socket s = ss.accept();
        Thread t = new Thread(() -> session(s), "fox:accept");
        t.setDaemon(true);
        t.start();
      }
      catch (java.io.IOException e) { if (ss.isClosed()) return; }
    }
  }

  /** Opens the session of an accepted socket: hellos, then the connection the listeners choose. */
  private void session(java.net.Socket s)
  {
    try
    {
      com.tridium.fox.message.FoxMessage hello = new com.tridium.fox.message.FoxMessage();
      hello.add("station.name", javax.baja.sys.Sys.getStation().getStationName());
      hello.add("hostName", "localhost");
      hello.add("version", javax.baja.sys.Sys.getBajaVersion().toString());
      hello.add("hostModel", com.tridium.sys.Nre.getHostModel());
      hello.add("foxServerPort", getFoxPort().getBindingPort());
      hello.add("vmUuid", com.tridium.sys.Nre.vmUuid);   // the process the station runs in
      String id = String.valueOf(SESSION_IDS.incrementAndGet());   // the id the station knows the session by (a number)
      hello.add("sessionId", id);
      com.tridium.fox.session.FoxWire w = new com.tridium.fox.session.FoxWire(s, hello);
      BFoxServerConnection conn = accept(w.getRemoteHello(), w);
      conn.login(w.getRemoteHello().getString("station.name", ""), w.getRemoteHello().getString("hostName", "localhost"), w.getRemoteHello().getString("app.name", ""));
      conn.sessionId = id;
      conn.opened(w);
      com.tridium.fox.session.Fox.register(id, conn.session());
    }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("fox").log(java.util.logging.Level.WARNING, "fox session failed", e);
      try { s.close(); } catch (java.io.IOException x) {}
    }
  }

  /**
   * The listeners get the hello of another station's session: the persistent connection one names
   * (else a new one under the server connections, which the listeners are told of) takes the
   * session. A workbench's session (app.name Workbench) is no station's: a new connection, untold.
   */
  public BFoxServerConnection accept(com.tridium.fox.message.FoxMessage remoteHello, com.tridium.fox.session.FoxWire w)
  {
    com.tridium.fox.session.FoxSession session = new com.tridium.fox.session.FoxSession()
    {
      public Object conn() { return null; }
      public String getRemoteHost() { return remoteHello.getString("hostName", "localhost"); }
      public com.tridium.fox.message.FoxMessage getRemoteHello() { return remoteHello; }
    };
    BFoxServerConnection conn = null;
    boolean station = !"Workbench".equals(remoteHello.getString("app.name", ""));
    if (station)
      for (FoxServerConnectionListener l : listeners)
        if ((conn = l.getPersistentConnection(session, remoteHello)) != null) break;
    if (conn == null)
    {
      conn = new BFoxServerConnection();
      getServerConnections().add("session?", conn);
      if (station) for (FoxServerConnectionListener l : listeners) l.serverConnectionCreated(conn, session, remoteHello);
    }
    BFoxServerConnection old = conn;
    if (old.isConnected()) old.disconnect();
    return conn;
  }

  /** A server connection's session ended: listeners are told; a connection no station keeps goes. */
  void closed(BFoxServerConnection conn, Throwable cause)
  {
    for (FoxServerConnectionListener l : listeners) l.serverConnectionClosed(conn, cause);
    if (!conn.isPersistent() && conn.getParent() == getServerConnections())
      try { getServerConnections().remove(conn.getName()); } catch (RuntimeException e) {}
  }

  private volatile java.net.ServerSocket server;
  private static final java.util.concurrent.atomic.AtomicInteger SESSION_IDS = new java.util.concurrent.atomic.AtomicInteger();
  private final com.tridium.fox.session.FoxServer foxServer = new com.tridium.fox.session.FoxServer();
  private final java.util.List<FoxServerConnectionListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);
}
