// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a connection this station opens to
// another one, with its channels. It connects (a socket to the port on this machine) while an
// interest is engaged, and stays open until dropped or the other side closes it. An interest opens no
// session while the driver network above the connection is in fatal fault (its licence refused).
package com.tridium.fox.sys;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxClientConnection
  extends BFoxConnection
{
  public static final Property channels = newProperty(0, new BFoxChannels.Folder(), null);
  public BFoxChannels getChannels() { return (BFoxChannels)get(channels); }
  /** The client session this connection belongs to (its parent), or null. */
  public BFoxSession getFoxSession() { return session != null ? session : getParent() instanceof BFoxSession ? (BFoxSession)getParent() : null; }
  BFoxSession session;

  public static final Property port = newProperty(0, 1911, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property retryPeriod = newProperty(0, javax.baja.sys.BRelTime.makeSeconds(10), null);
  public javax.baja.sys.BRelTime getRetryPeriod() { return (javax.baja.sys.BRelTime)get(retryPeriod); }

  /** Something that wants the connection open; the connection is engaged while any is. */
  public interface Interest {}

  /** An interest named by a string; equal names are the same interest. */
  public static class StringInterest implements Interest
  {
    public StringInterest(String s) { this.s = s; }
    public boolean equals(Object o) { return o instanceof StringInterest && ((StringInterest)o).s.equals(s); }
    public int hashCode() { return s.hashCode(); }
    public String toString() { return s; }
    private final String s;
  }

  /** One engagement of an interest: its start and end ticks (end 0 while engaged). */
  public static class InterestLogItem
  {
    InterestLogItem(Interest interest) { this.interest = interest; this.startTicks = javax.baja.sys.Clock.ticks(); }
    public final Interest interest;
    public final long startTicks;
    public long endTicks;
  }

  /** Open the connection for the interest, failing at once when the other side is not there. */
  public void engageNoRetry(Interest interest) { engageNoRetry(interest, 0L); }
  public void engageNoRetry(Interest interest, long failFastPeriod) { engageNoRetry(interest, failFastPeriod, false); }
  public void engageNoRetry(Interest interest, long failFastPeriod, boolean quiet)
  {
    try { open(); }
    catch (Exception e)
    {
      failed(e);
      throw new javax.baja.net.NotConnectedException("fox connection failed: " + e.getMessage());
    }
    register(interest);
  }

  /** Register the interest; the connection is opened now, else retried each retry period. */
  public void engageRetry(Interest interest)
  {
    register(interest);
    try { open(); }
    catch (Exception e)
    {
      failed(e);
      retryLater();
    }
  }

  private synchronized void register(Interest interest)
  {
    if (interests.contains(interest)) return;
    interests.add(interest);
    log.add(new InterestLogItem(interest));
  }

  private synchronized void retryLater()
  {
    if (retrying) return;
    retrying = true;
    Thread t = new Thread(() -> {
      while (true)
      {
        try { Thread.sleep(Math.max(1000L, getRetryPeriod().getMillis())); } catch (InterruptedException e) { break; }
        synchronized (this) { if (interests.isEmpty() || isConnected()) { retrying = false; return; } }
        try { open(); } catch (Exception e) { failed(e); }
      }
      synchronized (this) { retrying = false; }
    }, "fox:retry");
    t.setDaemon(true);
    t.start();
  }

  /** Opens the session for an interest; refused while the network above is in fatal fault. */
  private void open() throws Exception
  {
    if (isConnected()) return;
    for (javax.baja.sys.BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof javax.baja.driver.BDeviceNetwork && ((javax.baja.driver.BDeviceNetwork)c).isFatalFault())
        throw new java.io.IOException("network " + ((javax.baja.driver.BDeviceNetwork)c).getName() + " in fault: " + ((javax.baja.driver.BDeviceNetwork)c).getFaultCause());
    connect();
  }

  /**
   * Opens the session: a socket to the port on this machine (the stand-in reaches no other host),
   * then the hellos: this station's name and host, and what the target station adds (initHello).
   */
  public void connect() throws Exception
  {
    synchronized (connectLock)
    {
      if (isConnected()) return;
      // a session without a user asks its authentication client who signs in (the stand-in station checks no password)
      if (authenticationClient instanceof com.tridium.authn.AuthenticationClient && getUsername().isEmpty() && getFoxSession() != null)
      {
        javax.baja.security.BIUserCredentials user = ((com.tridium.authn.AuthenticationClient)authenticationClient).requestUsername(getFoxSession());
        if (user == null) throw new com.tridium.fox.session.FoxAuthenticationException("login cancelled");
        setCredentials(user);
      }
      java.net.InetAddress addr = java.net.InetAddress.getByName(getRemoteHost() == null ? "localhost" : getRemoteHost().getHostname());
      if (!addr.isLoopbackAddress()) throw new java.io.IOException("the stand-in fox connects to this machine only, not " + addr);
      // over foxs a TLS socket: of the factory set, else of the crypto manager (it checks the station's certificate)
      java.net.Socket socket = !getUseFoxs() ? new java.net.Socket() : (sslSocketFactory != null ? sslSocketFactory
        : javax.baja.security.crypto.CertManagerFactory.getInstance().getClientSocketFactory(javax.baja.nre.security.ClientTlsParameters.DEFAULT)).createSocket();
      socket.connect(new java.net.InetSocketAddress(addr, getPort()), 5000);
      com.tridium.fox.message.FoxMessage hello = new com.tridium.fox.message.FoxMessage();
      hello.add("station.name", javax.baja.sys.Sys.getStation().getStationName());
      hello.add("hostName", "localhost");
      hello.add("app.name", getFoxSession() != null ? "Workbench" : "Station");   // a session (as a workbench opens) or a station's own connection
      java.util.Optional<NiagaraStation> station = getConnectionTarget(NiagaraStation.class);
      if (station.isPresent()) station.get().initHello(hello);
      com.tridium.fox.session.FoxWire w;
      try { w = new com.tridium.fox.session.FoxWire(socket, hello); }
      catch (java.io.IOException e) { socket.close(); throw e; }
      String refused = w.getRemoteHello().getString("refused", null);
      if (refused != null) { w.close(); throw new java.io.IOException(refused); }
      otherProcess = !com.tridium.sys.Nre.vmUuid.equals(w.getRemoteHello().getString("vmUuid", null));
      opened(w);
    }
  }

  /** The station the connection is for (a device) passes its ping when the session opens, and fails it when it cannot open. */
  protected void opened(com.tridium.fox.session.FoxWire w)
  {
    super.opened(w);
    device().ifPresent(javax.baja.driver.BDevice::pingOk);
  }

  protected void failed(Exception e)
  {
    super.failed(e);
    device().ifPresent(d -> d.pingFail(String.valueOf(e.getMessage())));
  }

  /** The station the connection is for, where it is a device. */
  private java.util.Optional<javax.baja.driver.BDevice> device()
  {
    return getConnectionTarget(NiagaraStation.class).filter(s -> s instanceof javax.baja.driver.BDevice).map(s -> (javax.baja.driver.BDevice)s);
  }

  public synchronized void disengage(Interest interest)
  {
    if (!interests.remove(interest)) return;
    for (InterestLogItem i : log) if (i.interest.equals(interest) && i.endTicks == 0L) i.endTicks = javax.baja.sys.Clock.ticks();
  }

  public synchronized boolean isEngaged(Interest interest) { return interests.contains(interest); }
  public synchronized Interest[] getInterests() { return interests.toArray(new Interest[0]); }
  public synchronized InterestLogItem[] getInterestLog() { return log.toArray(new InterestLogItem[0]); }

  public boolean isConnected() { return getWire() != null && getWire().isOpen(); }

  /** Whether the station the connection last opened a session to runs in another process than this one. */
  public boolean isOtherProcess() { return otherProcess; }
  private volatile boolean otherProcess;

  /** Drop the connection to the other side. */
  public void manualDisconnect() { disconnect(); }

  /** The objects this connection works for (such as the remote station's proxy). */

  public static final Property useFoxs = newProperty(0, false, null);
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  /** The authentication scheme the station named for this client's login. */
  public String getAuthenticationScheme() { return authenticationScheme; }
  public void setAuthenticationScheme(String scheme) { authenticationScheme = scheme; }
  private volatile String authenticationScheme = "";
  /** Whether the TLS handshake of a foxs session is done. */
  public boolean isSslHandshakeComplete() { return isConnected() && getWire().getSocket() instanceof javax.net.ssl.SSLSocket; }
  /** The factory of foxs sockets; null for the crypto manager's. */
  public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) { sslSocketFactory = factory; }
  private volatile javax.net.ssl.SSLSocketFactory sslSocketFactory;
  /** Whether the connection checks the other side's brand; the stand-in stations have none. */
  public void setCheckBrandCompatibility(boolean check) {}
  /** The client asked for the user when the session has none. */
  public void setAuthenticationClient(Object client) { authenticationClient = client; }
  private volatile Object authenticationClient;

  /** The host at the other end: the target station's address ("ip:host"); null when it has none. */
  public javax.baja.naming.BHost getRemoteHost()
  {
    java.util.Optional<NiagaraStation> station = getConnectionTarget(NiagaraStation.class);
    javax.baja.naming.BHost host = NiagaraStation.hostOf(station.isPresent() ? station.get().getAddress() : null);
    if (host == null && getFoxSession() != null) return getFoxSession().getHost();   // a client session's host
    return host;
  }

  /** The credentials the connection logs on with. */
  public static final Property credentialStore = newProperty(0, new javax.baja.security.BClientCredentials(), null);
  public javax.baja.security.BClientCredentials getCredentialStore() { return (javax.baja.security.BClientCredentials)get(credentialStore); }
  public javax.baja.security.BIUserCredentials getCredentials() { return getCredentialStore().getCredentials(); }
  public void setCredentials(javax.baja.security.BIUserCredentials c) { getCredentialStore().setCredentials(c); }

  /** The name of the user the connection logs on as ("" without credentials). */
  public String getUsername() { javax.baja.security.BIUserCredentials c = getCredentials(); return c == null ? "" : c.getUsername(); }

  /** Whether the station asks the user to change the password first (the stand-in station never does). */
  public boolean isPasswordResetRequired() { return false; }

  /** The framework version of the station at the other side. */
  public javax.baja.util.Version getRemoteVersion() { return new javax.baja.util.Version("4.9"); }

  private final java.util.List<Interest> interests = new java.util.ArrayList<>();
  private final java.util.List<InterestLogItem> log = new java.util.ArrayList<>();
  private boolean retrying;
  private final Object connectLock = new Object();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);
}
