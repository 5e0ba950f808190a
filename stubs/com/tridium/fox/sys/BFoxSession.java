// Stand-in for the framework's fox client session (com.tridium.fox.sys.BFoxSession): the workbench's
// connection to a station; list() gives the sessions that "fox:" ords opened in this process.
package com.tridium.fox.sys;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxSession extends javax.baja.fox.BFoxProxySession implements BISession, javax.baja.security.AuthenticationRealm
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  /** The open fox sessions of this process. */
  public static BFoxSession[] list() { synchronized (OPEN) { return OPEN.values().toArray(new BFoxSession[0]); } }

  public BHost getHost() { return host; }
  /** The station's fox port the session connects to. */
  public int getPort() { return connection.getPort(); }
  /** Whether the session runs over TLS (foxs). */
  public boolean getUseFoxs() { return connection.getUseFoxs(); }

  /** What the session knows of itself; over foxs, its TLS session too (the certificate module's BSslSessionInfo). */
  public com.tridium.util.BSessionInfo getSessionInfo()
  {
    java.net.Socket s = connection.getWire() == null ? null : connection.getWire().getSocket();
    String hostname = host == null ? "localhost" : host.getHostname();
    if (s instanceof javax.net.ssl.SSLSocket) return com.tridium.platcrypto.util.BSslSessionInfo.make(hostname, connection.getLastConnectTime(), s, getUsername(), hostname, false);
    return new com.tridium.util.BSessionInfo(hostname, connection.getLastConnectTime(), getUsername(), hostname, false);
  }
  /** The station's service of the type (the stand-in session's station runs in this process). */
  public javax.baja.sys.BComponent getService(javax.baja.sys.Type type) { return javax.baja.sys.Sys.getStation() == null ? null : javax.baja.sys.Sys.getService(type); }
  /** The name of the station the session reaches, as its hello gave it (null until the session first opens). */
  public String getStationName()
  {
    com.tridium.fox.session.FoxWire w = connection.getWire();
    if (w != null) stationName = w.getRemoteHello().getString("station.name", stationName);
    return stationName;
  }
  private volatile String stationName;
  public BFoxClientConnection getConnection() { return connection; }
  /** The name of the user the session signs in as ("" when it has no credentials). */
  public String getUsername() { return connection.getUsername(); }

  /** A session to the station at the host and port, signing in with the credentials. */
  public static BFoxSession make(BHost host, int port, boolean useFoxs, javax.baja.security.BIUserCredentials credentials)
  {
    BFoxSession s = make(null, host, port, useFoxs);
    s.connection.setCredentials(credentials);
    s.credentials = credentials;
    return s;
  }

  /** A session (not yet opened) to the station at the host and port. */
  public static BFoxSession make(Object parent, BHost host, int port, boolean useFoxs)
  {
    BFoxSession s = new BFoxSession();
    s.connection.setPort(port);
    s.connection.setUseFoxs(useFoxs);
    s.host = host;
    return s;
  }

  public javax.baja.security.BICredentials getCredentials() { return credentials; }
  public void setCredentials(javax.baja.security.BICredentials c) { credentials = c; }

  /** The context of the session's work (the session's own language and no facets). */
  public javax.baja.sys.Context getSessionContext() { return new javax.baja.sys.BasicContext(); }

  public boolean isEngaged(String interest) { return connection.isEngaged(new BFoxClientConnection.StringInterest(interest)); }
  public void engageNoRetry(String interest) throws Exception { connection.engageNoRetry(new BFoxClientConnection.StringInterest(interest)); }
  /** Engages the interest, failing at once when the connection failed within the period (milliseconds). */
  public void engageNoRetry(String interest, long failFastPeriod) throws Exception { connection.engageNoRetry(new BFoxClientConnection.StringInterest(interest), failFastPeriod); }
  public void disengage(String interest) { connection.disengage(new BFoxClientConnection.StringInterest(interest)); }

  public static void engageNoRetry(BFoxSession s, String interest, long failFastPeriod)
  {
    s.connection.engageNoRetry(new BFoxClientConnection.StringInterest(interest), failFastPeriod);
  }

  public static void engageRetry(BFoxSession s, String interest)
  {
    s.connection.engageRetry(new BFoxClientConnection.StringInterest(interest));
  }

  private final BFoxClientConnection connection = new BFoxClientConnection();
  { connection.session = this; }
  private BHost host;
  private javax.baja.security.BICredentials credentials;
  /** Calls the method (marked for fox) on the component of the ord at the station, through its sys channel. */
  public <T> java.util.Optional<T> rpc(javax.baja.naming.BOrd ord, String method, Object... args) throws Exception
  {
    return ((BSysChannel)connection.getChannels().get("sys", BSysChannel.TYPE)).niagaraRpc(ord, method, args);
  }

  public boolean isConnected() { return connection.isConnected(); }
  public void disconnect() { connection.disconnect(); }

  /** A session (not yet opened) to the station at the host and port. */
  public static BFoxSession make(BHost host, int port, boolean useFoxs) { return make(null, host, port, useFoxs); }

  /**
   * fw(404, module, part): the vendor version of that module part at the station; Version.NULL when
   * the station has no such module (the stand-in's station runs in this process: its registry's modules).
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x != 404) return super.fw(x, a, b, c, d);
    javax.baja.nre.platform.RuntimeProfile profile = javax.baja.nre.platform.RuntimeProfile.valueOf((String)b);
    try { Sys.getRegistry().getModule((String)a, profile); }
    catch (javax.baja.sys.ModuleNotFoundException e) { return javax.baja.util.Version.NULL; }
    return Sys.loadModule((String)a).getVendorVersion(profile);
  }

  /** Opens the session (its connection to the station's fox port) and returns it. */
  public static BFoxSession connect(BFoxSession session) throws Exception
  {
    session.connection.connect();
    return session;
  }

  /**
   * The session to the station at the host and port that "fox:" ords resolve to: one per host and
   * port, opened when not open.
   */
  public static BFoxSession open(BHost host, int port, boolean useFoxs) throws Exception
  {
    String key = host.getHostname() + ":" + port;
    BFoxSession s;
    synchronized (OPEN) { s = OPEN.computeIfAbsent(key, k -> make(host, port, useFoxs)); }
    return connect(s);
  }
  private static final java.util.Map<String, BFoxSession> OPEN = new java.util.HashMap<>();

  /** The session's ord: the host's, then the fox query of the port. */
  public javax.baja.naming.BOrd getAbsoluteOrd()
  {
    return host == null ? super.getAbsoluteOrd() : javax.baja.naming.BOrd.make("ip:" + host.getHostname() + "|" + (connection.getUseFoxs() ? "foxs:" : "fox:") + getPort());
  }

  /** The station's component space reached through the session (its proxies). */
  public synchronized com.tridium.fox.sys.broker.BFoxStationSpace getStationSpace()
  {
    if (stationSpace == null) stationSpace = new com.tridium.fox.sys.broker.BFoxStationSpace(this);
    return stationSpace;
  }
  private com.tridium.fox.sys.broker.BFoxStationSpace stationSpace;

  /** The station's file space reached through the session (its files read over the session). */
  public synchronized com.tridium.fox.sys.file.BFoxFileSpace getFileSpace()
  {
    if (fileSpace == null) { fileSpace = new com.tridium.fox.sys.file.BFoxFileSpace(); fileSpace.setFoxSession(this); }
    return fileSpace;
  }
  private com.tridium.fox.sys.file.BFoxFileSpace fileSpace;

  /** The station's history space reached through the session (over its "history" channel); made on first use. */
  public synchronized com.tridium.history.fox.BFoxHistorySpace getHistorySpace()
  {
    if (historySpace == null)
    {
      historySpace = new com.tridium.history.fox.BFoxHistorySpace();
      historySpace.setNavParent(this);
      historySpace.init(this);
    }
    return historySpace;
  }
  private com.tridium.history.fox.BFoxHistorySpace historySpace;

  /**
   * Pauses the workbench's activity (auto logoff) monitor for the session while a long job runs;
   * the token given back resumes it. The stand-in session has no activity monitor: nothing pauses.
   */
  public Object pauseActivityMonitor() { return null; }
  public void resumeActivityMonitor(Object token) {}

  /** The realm the session signs in to: the station at the host and port. */
  public String getAuthenticationRealmName() { return (host == null ? "" : host.getHostname()) + ":" + getPort(); }
  /** The scheme the station asks the session's user to sign in with. */
  public String getAuthenticationScheme() { return connection.getAuthenticationScheme(); }
  public javax.baja.security.BICredentials makeCredentials() { return new javax.baja.security.BUsernameAndPassword(); }
}
