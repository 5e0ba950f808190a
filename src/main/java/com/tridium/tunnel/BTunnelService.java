/*
 * Starting the service, or enabling it while it runs, binds a server socket and starts two daemon
 * workers: an accept loop and a ping timer. Each accepted client gets its own thread running
 * session(), where open() reads the hello, signs the user in, finds the named tunnel, records the
 * connection and sends READY before the tunnel's service takes over the thread. The registered
 * tunnels and the open connections are shared across these threads, each guarded by its own lock,
 * while the socket and timer are guarded by the service's monitor. Stopping closes the socket,
 * which ends the accept loop, cancels the timer and hard-disconnects every open session.
 */
package com.tridium.tunnel;

import com.tridium.authn.ScramServerCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.BPasswordCache;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsCipherSuiteGroup;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tunnel.authn.BTunnelCallbackHandler;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.callback.Callback;

/**
 * The tunnel service listens for tunnel clients, signs each one in and hands its session to the
 * tunnel it names. A session opens with a hello: magic, MSG_HELLO, the protocol version byte, then
 * the user name, for version 1 the password, and the tunnel name (each a 4-byte length and UTF-8
 * bytes). Version 2 signs in by the SCRAM exchange of the user's authentication scheme (MSG_AUTH_DATA
 * frames) instead of sending the password. The service answers MSG_READY, or the message that says
 * why the session is refused, and pings idle sessions.
 */
public class BTunnelService
  extends BAbstractService
  implements TunnelConst
{
  /**
   * Changing it while the service runs enabled rebinds at once; otherwise the new port is used at
   * the next start.
   */
  public static final Property port = newProperty(0, 9973, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property tlsServerCertificate = newProperty(0, "tridium", null);
  public String getTlsServerCertificate() { return getString(tlsServerCertificate); }
  public void setTlsServerCertificate(String v) { setString(tlsServerCertificate, v, null); }

  public static final Property tlsMinProtocol = newProperty(0, BSslTlsEnum.tlsv1_2, null);
  public BSslTlsEnum getTlsMinProtocol() { return (BSslTlsEnum)get(tlsMinProtocol); }
  public void setTlsMinProtocol(BSslTlsEnum v) { set(tlsMinProtocol, v, null); }

  public static final Property cipherSuiteGroup = newProperty(0, BTlsCipherSuiteGroup.recommended, null);
  public BTlsCipherSuiteGroup getCipherSuiteGroup() { return (BTlsCipherSuiteGroup)get(cipherSuiteGroup); }
  public void setCipherSuiteGroup(BTlsCipherSuiteGroup v) { set(cipherSuiteGroup, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelService.class);

  public static final BIcon icon = BIcon.std("tunnel.png");

  @Override
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  @Override
  public void serviceStarted()
    throws Exception
  {
    // A disabled service binds nothing here; enabled() starts listening later.
    if (getEnabled()) startListening();
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // Besides closing the socket, this drops every open session.
    stopListening();
  }

  @Override
  protected void enabled() { startListening(); }

  @Override
  protected void disabled() { stopListening(); }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // stopListening then startListening is needed because startListening returns early while a
    // socket is still open.
    if (p == port && isRunning() && getEnabled())
    {
      stopListening();
      startListening();
    }
  }

////////////////////////////////////////////////////////////////
// Tunnels
////////////////////////////////////////////////////////////////

  /** Makes the tunnel reachable by its identifier; refused when another tunnel has it. */
  public void register(BTunnel tunnel)
  {
    synchronized (tunnels)
    {
      // Registering the same tunnel object again just re-puts it; only a different tunnel under
      // the same identifier is refused.
      BTunnel other = tunnels.get(tunnel.getIdentifier());
      if (other != null && other != tunnel)
        throw new IllegalStateException("tunnel " + tunnel.getIdentifier() + " is registered by " + other.toPathString());
      tunnels.put(tunnel.getIdentifier(), tunnel);
    }
  }

  public void unregister(BTunnel tunnel)
  {
    synchronized (tunnels)
    {
      // Removal goes by object identity over the values, so it does not depend on the tunnel's
      // current identifier.
      tunnels.values().removeIf(t -> t == tunnel);
    }
  }

  /** The tunnel registered by that identifier, or null. */
  public BTunnel getTunnel(String identifier)
  {
    // Session threads look tunnels up here while they may be registered or unregistered, so the
    // map's lock is taken.
    synchronized (tunnels) { return tunnels.get(identifier); }
  }

  void removeConnection(BTunnelConnection cx)
  {
    synchronized (connections) { connections.remove(cx); }
  }

////////////////////////////////////////////////////////////////
// Sessions
////////////////////////////////////////////////////////////////

  private synchronized void startListening()
  {
    // A call while a socket is open does nothing, so enabled() after serviceStarted() does not
    // bind twice.
    if (serverSocket != null) return;
    try
    {
      serverSocket = new ServerSocket(getPort());
      configOk();
    }
    catch (IOException e)
    {
      TunnelUtils.log.log(Level.SEVERE, "cannot listen on tunnel port " + getPort(), e);
      // On a bind failure the service is marked config-failed, and no accept thread or ping timer
      // is started.
      configFail("cannot listen on port " + getPort() + ": " + e.getMessage());
      return;
    }
    // The thread gets this socket rather than the field, so once stopListening nulls the field the
    // old loop still sees its own socket closed and ends.
    ServerSocket ss = serverSocket;
    Thread t = new Thread(() -> accept(ss), "TunnelService:" + getPort());
    t.setDaemon(true);
    t.start();
    pingTimer = new Timer("TunnelService:ping", true);
    // The first ping check runs 15 s after listening starts and then every 15 s.
    pingTimer.schedule(new TimerTask() { public void run() { pingConnections(); } }, PING_MILLIS, PING_MILLIS);
  }

  private void stopListening()
  {
    synchronized (this)
    {
      if (serverSocket == null) return;
      try { serverSocket.close(); } catch (IOException ignore) {}
      serverSocket = null;
      pingTimer.cancel();
      pingTimer = null;
    }
    // Sessions are closed from a snapshot taken under the list's lock, so the loop walks a fixed
    // array whatever happens to the list meanwhile.
    BTunnelConnection[] open;
    synchronized (connections) { open = connections.toArray(new BTunnelConnection[0]); }
    for (BTunnelConnection cx : open) cx.hardDisconnect();
  }

  private void accept(ServerSocket ss)
  {
    // Once stopListening closes the socket, accept throws and the closed check keeps that from
    // being logged as a failure.
    while (!ss.isClosed())
    {
      try
      {
        Socket s = ss.accept();
        // One daemon thread per client, so a slow hello or sign-in holds up only that client.
        Thread t = new Thread(() -> session(s), "Tunnel:" + s.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        if (!ss.isClosed()) TunnelUtils.log.log(Level.WARNING, "tunnel accept failed", e);
      }
    }
  }

  /** Runs one client session: the hello and sign-in, then the tunnel's service until it ends. */
  private void session(Socket s)
  {
    BTunnelConnection cx;
    DataOutputStream out = null;
    try
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      cx = open(s, in, out);
    }
    catch (TunnelException e)
    {
      TunnelUtils.log.info("tunnel session from " + s.getRemoteSocketAddress() + " refused: " +
        e.getErrorMessage().orElse("message " + e.getMessageType()));
      // A reply goes out only when the exception carries a non-negative message type; otherwise
      // the socket is just closed.
      try { if (e.getMessageType() >= 0) TunnelUtils.writeException(out, e); } catch (IOException ignore) {}
      close(s);
      return;
    }
    catch (Exception e)
    {
      TunnelUtils.log.log(Level.WARNING, "tunnel session from " + s.getRemoteSocketAddress() + " failed", e);
      close(s);
      return;
    }

    try
    {
      // Blocks this thread for the whole life of the session.
      cx.getTunnel().service(cx);
    }
    catch (Exception e)
    {
      // Failures after the connection is already closed are not logged.
      if (cx.isConnected()) TunnelUtils.log.log(Level.WARNING, cx.getTunnel().getIdentifier() + " session failed", e);
    }
    finally
    {
      if (cx.isConnected()) cx.disconnect();
    }
  }

  private BTunnelConnection open(Socket s, DataInputStream in, DataOutputStream out)
    throws Exception
  {
    if (TunnelUtils.readMessage(in, "server") != MSG_HELLO) throw new TunnelException(MSG_EXPECTING_HELLO, "no hello");
    // read() returns -1 at end of stream, so a client that closes right after the hello is refused
    // as an unsupported version.
    int version = in.read();
    if (version != 1 && version != VERSION)
      throw new TunnelVersionException(MSG_UNSUPPORTED_PROTOCOL_VERSION, "unsupported protocol version " + version);

    String username = TunnelUtils.readString(in);
    // Version 2 sends no password, so the tunnel name follows the user name directly.
    String password = version == 1 ? TunnelUtils.readString(in) : null;
    String tunnelName = TunnelUtils.readString(in);
    // Sign-in comes before the tunnel lookup, so unknown or busy tunnels are reported only to
    // users who signed in.
    BUser user = version == 1 ? checkPassword(username, password) : login(username, in, out);

    BTunnel tunnel = getTunnel(tunnelName);
    if (tunnel == null) throw new TunnelException(MSG_UNKNOWN_TUNNEL, "unknown tunnel " + tunnelName);
    // Holding the tunnel's lock makes the busy check and addConnection one step, so two clients
    // cannot both pass the check on a tunnel without concurrent connections.
    synchronized (tunnel)
    {
      if (!tunnel.supportsConcurrentConnections() && tunnel.getConnections() > 0)
        throw new TunnelException(MSG_TUNNEL_BUSY, tunnelName + " is busy");
      BTunnelConnection cx = new BTunnelConnection(user, in, out, s, tunnel, this);
      cx.setEstablished(BAbsTime.now());
      cx.setUserName(user.getUsername());
      cx.setRemoteHost(s.getInetAddress().getHostAddress());
      cx.setProtocolVersion(version);
      synchronized (connections) { connections.add(cx); }
      // READY goes out before the tunnel starts, so no tunnel data comes ahead of it
      TunnelUtils.writeMessage(out, MSG_READY);
      tunnel.addConnection(cx);
      return cx;
    }
  }

  /** Version 1: the password came with the hello. */
  private static BUser checkPassword(String username, String password)
    throws TunnelException
  {
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BUser user = users.getUser(username);
    // A missing user, one who may not log in, one without a password authenticator and a wrong
    // password all give the same MSG_AUTH_FAIL.
    if (user == null || !users.canLogin(user) || !(user.getAuthenticator() instanceof BPasswordCache) ||
        !((BPasswordCache)user.getAuthenticator()).validate(password))
      throw new TunnelException(MSG_AUTH_FAIL, "login failed for " + username);
    return user;
  }

  /**
   * Version 2: the tunnel callback handler of the user's authentication scheme runs the exchange
   * (an unknown user gets the default scheme's, so the client cannot tell the two apart).
   */
  private static BUser login(String username, DataInputStream in, DataOutputStream out)
    throws Exception
  {
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BUser user = users.getUser(username);
    BAuthenticationScheme scheme = BAuthenticationScheme.getSchemeFromName(user != null ? user.getAuthenticationSchemeName() : DEFAULT_SCHEME);
    Object agent = scheme == null ? null : scheme.getAgentOn(BTunnelCallbackHandler.class);
    if (!(agent instanceof BTunnelCallbackHandler))
      throw new TunnelException(MSG_LOGIN_INTERFACE_NOT_SUPPORTED, "no tunnel login for " + username);

    BTunnelCallbackHandler handler = (BTunnelCallbackHandler)agent;
    // The handler runs the exchange on the session's own streams, before the tunnel name's tunnel
    // is looked up.
    handler.init(in, out);
    ScramServerCallback callback = new ScramServerCallback();
    try
    {
      handler.handle(new Callback[] { callback });
    }
    catch (IOException e)
    {
      // A TunnelException wrapped in the IOException is rethrown as is, so session() can send its
      // message type to the client.
      if (e.getCause() instanceof TunnelException) throw (TunnelException)e.getCause();
      throw e;
    }
    // A finished exchange is not enough: the user must exist (an unknown user ran the default
    // scheme and fails here), the server side must be authenticated, the signed-in name must match
    // the hello's and the user must be allowed to log in.
    if (user == null || callback.getServer() == null || !callback.getServer().isAuthenticated() ||
        !username.equals(callback.getUsername()) || !users.canLogin(user))
      throw new TunnelException(MSG_AUTH_FAIL, "login failed for " + username);
    return user;
  }

  /** Pings sessions that sent nothing for a while and drops those that are silent too long. */
  private void pingConnections()
  {
    BTunnelConnection[] open;
    synchronized (connections) { open = connections.toArray(new BTunnelConnection[0]); }
    long now = System.currentTimeMillis();
    for (BTunnelConnection cx : open)
    {
      // Example at now: a session established 90 s ago with its last read 70 s ago is dropped;
      // with its last read 20 s ago and its last write 16 s ago it is pinged instead.
      if (cx.getLastRead().getMillis() + IDLE_MILLIS < now && cx.getEstablished().getMillis() + IDLE_MILLIS < now)
        cx.disconnect();
      else if (cx.getLastWrite().getMillis() + PING_MILLIS < now)
        cx.sendPing();
    }
  }

  private static void close(Socket s)
  {
    try { s.close(); } catch (IOException ignore) {}
  }

  private static final String DEFAULT_SCHEME = "DigestScheme";
  /**
   * Both the timer period and the write-silence limit for a ping; IDLE_MILLIS is the read-silence
   * limit for dropping a session.
   */
  private static final long PING_MILLIS = 15 * 1000L;
  private static final long IDLE_MILLIS = 60 * 1000L;

  /**
   * Keyed by tunnel identifier and guarded by its own lock.
   */
  private final Map<String, BTunnel> tunnels = new HashMap<>();
  private final List<BTunnelConnection> connections = new ArrayList<>();
  /**
   * Non-null exactly while listening, and pingTimer is set with it; both are guarded by the
   * service's monitor.
   */
  private ServerSocket serverSocket;
  private Timer pingTimer;
}
