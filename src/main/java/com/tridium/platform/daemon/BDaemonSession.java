package com.tridium.platform.daemon;

import com.tridium.authn.AuthenticationClient;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.BDefaultDaemonFileSpace;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.EncryptableDaemonMessage;
import com.tridium.platform.daemon.message.InitializeSharedSecretKeyMessage;
import com.tridium.platform.daemon.message.RebootMessage;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.naming.BHost;
import javax.baja.nre.security.SharedSecretKey;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.net.HttpConnection;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BDaemonSession is the client side of a session with a platform daemon: each DaemonMessage
 * becomes one HTTP request to the daemon's host and port, authenticated by the Authenticator that
 * the daemon asks for. The session keeps the daemon's host properties and its file space.
 *
 * Requests go to the address of the "niagara.daemon.address" setting (this machine by default),
 * whatever host the session is named for.
 */
public class BDaemonSession
  extends BSession
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * The session to the daemon on the host and port: the host's nav child of that name, else a new
   * one added to the host. Port 3011 gives the name "platform", any other "platform:port".
   */
  public static BDaemonSession make(BHost host, int port)
  {
    String name = "platform";
    if (port != 3011) name += (":" + port);
    synchronized (host)
    {
      javax.baja.nav.BINavNode s = host.getNavChild(name);
      if (s instanceof BDaemonSession) return (BDaemonSession)s;
      BDaemonSession session = new BDaemonSession(name, host, port);
      host.addNavChild(session);
      return session;
    }
  }

  public BDaemonSession(String name, BHost host, int port)
  {
    this.name = name;
    this.host = host;
    this.port = port;
  }

  /**
   * A session of a subclass: its name, host and port, its ord in the host (the scheme's query that
   * names it) and its display name.
   */
  protected BDaemonSession(String name, BHost host, int port, BOrd ordInHost, javax.baja.util.LexiconText displayName)
  {
    this(name, host, port);
    this.displayName = displayName;
  }

  /** A new session of this kind to the host and port (a secure session makes a secure one). */
  protected BDaemonSession makeNewSession(BHost host, int port)
  {
    return make(host, port);
  }

  /** The port the daemon listens on when none is named. */
  protected int getDefaultPort() { return 3011; }

  /** The prefix of the session's lexicon keys. */
  protected String getLexiconPrefix() { return "DaemonSession."; }

  /** The session's display name: the lexicon text it was made with (else its name), if any. */
  @Override
  public String getDisplayName(javax.baja.sys.Context cx)
  {
    if (displayName != null) return displayName.get(cx, name);
    return super.getDisplayName(cx);
  }

  /** When a request last got a reply from the daemon; null before the first. */
  public javax.baja.sys.BAbsTime getLastConnectedAbsTime() { return lastConnected; }

////////////////////////////////////////////////////////////////
// Agents
////////////////////////////////////////////////////////////////

  /**
   * The session's own agent list (its views), in the order it offers them; a subclass puts its
   * default first in setDefaultAgent.
   */
  protected javax.baja.agent.AgentList getAgentList()
  {
    synchronized (agentsLock)
    {
      if (agentList == null) agentList = new javax.baja.agent.AgentList(super.getAgents(null).list());
      return agentList;
    }
  }

  /** Puts the session's default agent first in its agent list; the plain session's are as registered. */
  protected void setDefaultAgent() {}

  @Override
  public javax.baja.agent.AgentList getAgents(javax.baja.sys.Context cx)
  {
    javax.baja.agent.AgentList list = getAgentList();
    synchronized (agentsLock)
    {
      if (!defaultAgentSet)
      {
        defaultAgentSet = true;
        setDefaultAgent();
      }
      return new javax.baja.agent.AgentList(list.list());
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BHost getHost() { return host; }
  public int getPort() { return port; }
  public BHost getRemoteHost() { return host; }
  public int getRemotePort() { return port; }
  public String getSessionName() { return name; }
  /** The session's name in its host's nav tree ("platform", or "platform:port"). */
  public String getNavName() { return name; }

  /** "host:port", used in messages. */
  public String getAddressString()
  {
    return host.getHostname() + ":" + port;
  }

  @Override
  public BOrd getNavOrd()
  {
    return BOrd.make("ip:" + host.getHostname() + "|" + name);
  }

  public String getSessionCSRFToken() { return sessionCSRFToken; }

  /** Whether the session's connections run over TLS (a secure session's do). */
  public boolean isSecure() { return false; }

  /**
   * The daemon's host properties, loaded by connect() and reloadHostProperties().
   */
  public BHostProperties getHostProperties()
  {
    return hostProperties;
  }

  /**
   * The daemon's file space.
   */
  public BDefaultDaemonFileSpace getFileSpace()
  {
    synchronized (this)
    {
      if (fileSpace == null)
      {
        fileSpace = new BDefaultDaemonFileSpace();
        fileSpace.setNavParent(this);
      }
      return fileSpace;
    }
  }

////////////////////////////////////////////////////////////////
// Credentials
////////////////////////////////////////////////////////////////

  public void setCredentials(BICredentials credentials)
  {
    setCredentials(credentials, false);
  }

  /**
   * Set the credentials to sign in with; replace drops the authenticator already negotiated.
   */
  public void setCredentials(BICredentials credentials, boolean replace)
  {
    this.credentials = credentials;
    if (replace) authenticator = null;
    if (authenticator != null) authenticator.setCredentials(credentials);
  }

  /**
   * Set the credentials to sign in with; the socket timeout is the one connect(int) is given.
   */
  public void setCredentials(BICredentials credentials, boolean replace, int socketTimeout)
  {
    setCredentials(credentials, replace);
  }

  public BICredentials getCredentials() { return credentials; }

  /**
   * The key secrets are encrypted with for this session: made from the password the session
   * signs in with, and announced to the daemon the first time it is asked for.
   */
  public SharedSecretKey getSharedSecretKey()
    throws ConnectException, AuthenticationException
  {
    synchronized (this)
    {
      if (sharedSecretKey != null) return sharedSecretKey;
    }
    if (!(credentials instanceof BUsernameAndPassword)) throw new DaemonAuthenticationException("no credentials to make a shared key from");
    String password = AccessController.doPrivileged((PrivilegedAction<String>)((BUsernameAndPassword)credentials).getPassword()::getValue);
    SharedSecretKey key = generateSharedSecretKey(password);
    synchronized (this)
    {
      sharedSecretKey = key;
    }
    return key;
  }

  /**
   * Make a key of the secret (which the daemon knows too) and announce it to the daemon, which
   * checks it before it accepts messages encrypted with it.
   */
  public SharedSecretKey generateSharedSecretKey(String secret)
    throws ConnectException, AuthenticationException
  {
    SharedSecretKey key = new SharedSecretKey("key" + Long.toHexString(System.nanoTime()), secret.toCharArray());
    sendMessage(new InitializeSharedSecretKeyMessage(key));
    return key;
  }

  /**
   * Whether the daemon's system passphrase is the one the encoding info was made with.
   */
  public boolean validateSystemPassPhrase(PBEEncodingInfo info)
    throws ConnectException, AuthenticationException
  {
    String uri = "/niagara/?validatePBE=true&encodingValidator=" + com.tridium.net.HttpUtil.encodeUrl(info.getEncodedValidator()) +
      "&encodingIterationCount=" + info.getEncodingIterationCount() + "&encodingSalt=" + info.getEncodingSaltHex();
    try (InputStream in = getInputStream(uri, 0, "text/xml", null))
    {
      return !XParser.make(in).parse().name().equals("error");
    }
    catch (DaemonResponseException e)
    {
      return false;
    }
    catch (ConnectException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Close the session and open it again, retrying for a minute, until the daemon answers with
   * host properties of a session other than the one of the timestamp given (the daemon has
   * restarted); false if it did not come back, or the hint was canceled first.
   */
  public boolean reconnect(String sessionTimestamp, ICancelHint hint)
  {
    close();
    long end = System.currentTimeMillis() + RECONNECT_MILLIS;
    while (System.currentTimeMillis() < end && (hint == null || !hint.isCanceled()))
    {
      try
      {
        connect();
        if (sessionTimestamp == null || !sessionTimestamp.equals(hostProperties.getSessionTimestamp())) return true;
        close();
      }
      catch (Exception e)
      {
        log.log(Level.FINE, "reconnect to " + getAddressString() + " failed", e);
      }
      try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }
    return false;
  }

  /** "host:port" of the daemon. */
  public String getRemoteAddressString() { return getAddressString(); }

  /**
   * Whether the daemon's system home is this program's own (a daemon of this host and
   * installation), so files sent to it would overwrite their own source.
   */
  public boolean usesLocalNiagaraHome()
  {
    try
    {
      com.tridium.platform.daemon.file.BDaemonDirectoryStore home =
        com.tridium.platform.daemon.file.BDaemonDirectoryStore.make(getFileSpace(), new javax.baja.file.FilePath("!"));
      String remote = home == null ? null : home.getLocalPath();
      return remote != null && new java.io.File(remote).getCanonicalFile().equals(Sys.getNiagaraHome().getCanonicalFile());
    }
    catch (IOException | RuntimeException e)
    {
      return false;
    }
  }

  /** A blank credentials object of the kind this session signs in with. */
  public BICredentials makeCredentials()
  {
    return new javax.baja.security.BUsernameAndPassword();
  }

  /** The client asked for credentials when the daemon refuses a request and none are set. */
  public void setAuthenticationClient(AuthenticationClient client)
  {
    this.authClient = client;
  }

  public void addListener(DaemonSessionListener l) { listeners.add(l); }
  public void removeListener(DaemonSessionListener l) { listeners.remove(l); }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  /**
   * Open the session: ask the daemon for its host properties.
   */
  public void connect()
    throws Exception
  {
    connect(DEFAULT_TIMEOUT);
  }

  /**
   * Open the session, allowing the daemon timeout milliseconds to answer.
   */
  public void connect(int timeout)
    throws Exception
  {
    try
    {
      reloadHostProperties(timeout);
    }
    catch (ConnectException e)
    {
      throw e;  // the listeners heard of it from getConnection
    }
    catch (Exception e)
    {
      for (DaemonSessionListener l : listeners) l.sessionConnectionError(this, e);
      throw e;
    }
    connected = true;
    for (DaemonSessionListener l : listeners) l.sessionConnected(this);
  }

  /**
   * Read the host properties from the daemon again.
   */
  public void reloadHostProperties()
    throws ConnectException, AuthenticationException
  {
    reloadHostProperties(DEFAULT_TIMEOUT);
  }

  /**
   * Bring the host properties up to date: read them from the daemon again.
   */
  public void updateHostProperties()
    throws ConnectException, AuthenticationException
  {
    reloadHostProperties();
  }

  /**
   * Read the host properties from the daemon again, allowing it timeout milliseconds; return them.
   */
  public BHostProperties updateHostProperties(int timeout)
    throws ConnectException, AuthenticationException
  {
    reloadHostProperties(timeout);
    return getHostProperties();
  }

  /**
   * The licenses installed on the daemon's host.
   */
  public java.util.List<com.tridium.platform.license.LicenseInfo> fetchLicenses()
    throws Exception
  {
    return java.util.Arrays.asList(com.tridium.platform.license.LicenseInfo.make(NiagaraLicenseManager.make(this).getLicenses()));
  }

  /**
   * Read the host properties from the daemon again, allowing it timeout milliseconds.
   */
  public void reloadHostProperties(int timeout)
    throws ConnectException, AuthenticationException
  {
    HttpConnection c = getConnection(HOST_PROPERTIES_URI, "GET", -1L, timeout, null, 0, "text/xml");
    try (InputStream in = readResponse(c, "GET", HOST_PROPERTIES_URI))
    {
      XElem info = XParser.make(in).parse();
      hostProperties.load(info);
      if (info.elem("servlets") != null) hostProperties.loadServletsInfo(info.elem("servlets"));
    }
    catch (ConnectException | RuntimeException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw connectError(e);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  @Override
  public boolean isConnected() { return connected; }

  @Override
  public void disconnect() { close(); }

  /**
   * Disconnect; with notify false the session's listeners are not told (the caller reconnects at
   * once, as after a port change).
   */
  public void disconnect(boolean notify)
  {
    if (notify) { close(); return; }
    java.util.List<DaemonSessionListener> keep = new java.util.ArrayList<>(listeners);
    listeners.clear();
    try { close(); }
    finally { listeners.addAll(keep); }
  }

  /** A session to the same host at another port, with this session's credentials. */
  public BDaemonSession newSession(int port)
  {
    BDaemonSession s = makeNewSession(host, port);
    if (credentials != null) s.setCredentials(credentials, true);
    return s;
  }

  /**
   * Whether new TLS settings leave this session unable to go on over TLS: it is secure and the
   * settings turn TLS off.
   */
  public boolean shouldDowngrade(com.tridium.platform.BPlatformSSLSettings settings)
  {
    return isSecure() && !settings.getSslEnabled();
  }

  public void close()
  {
    boolean was = connected;
    connected = false;
    sessionCSRFToken = null;
    sessionKey = null;
    synchronized (this) { sharedSecretKey = null; }
    if (was) for (DaemonSessionListener l : listeners) l.sessionDisconnected(this);
  }

////////////////////////////////////////////////////////////////
// Messages
////////////////////////////////////////////////////////////////

  /**
   * The request URI of the message: its message string, rooted, with the session's CSRF token for
   * state changing messages.
   */
  public String prepareMessageUri(DaemonMessage msg)
  {
    String uri = msg.getMessageString();
    if (!uri.startsWith("/")) uri = "/" + uri;
    if (msg.isStateChangeMessage()) uri = DaemonFileUtil.addSessionCSRFToken(uri, this);
    return uri;
  }

  /**
   * Send the message and read the whole reply; a refusal throws DaemonResponseException.
   * @return true when the daemon accepted the message.
   */
  public boolean sendMessage(DaemonMessage msg)
    throws ConnectException, AuthenticationException
  {
    return sendMessage(msg, DEFAULT_TIMEOUT);
  }

  /**
   * Send each message in turn, allowing the daemon timeout milliseconds for each; the first
   * refusal throws DaemonResponseException.
   */
  public void sendMessages(XmlResponseMessage[] msgs, int timeout)
    throws ConnectException, AuthenticationException
  {
    for (XmlResponseMessage msg : msgs) sendMessage(msg, timeout);
  }

  /**
   * Send the message, allowing the daemon timeout milliseconds, and read the whole reply; a
   * refusal throws DaemonResponseException.
   * @return true when the daemon accepted the message.
   */
  public boolean sendMessage(DaemonMessage msg, int timeout)
    throws ConnectException, AuthenticationException
  {
    try (InputStream in = getInputStream(msg, timeout))
    {
      if (msg instanceof XmlResponseMessage)
      {
        // keep the reply document; an error document is the daemon refusing the message
        XmlResponseMessage xmlMsg = (XmlResponseMessage)msg;
        xmlMsg.setResponse(XParser.make(in).parse());
        String error = xmlMsg.getErrorMessage();
        if (error != null) throw new DaemonResponseException(200, getAddressString(), error);
      }
      else if (in != null) while (in.read() >= 0) ;
      return true;
    }
    catch (ConnectException | RuntimeException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw connectError(e);
    }
    catch (Exception e)
    {
      throw new DaemonResponseException(200, getAddressString(), String.valueOf(e.getMessage()));
    }
  }

  /**
   * Send the message and return the reply's body.
   */
  public InputStream getInputStream(DaemonMessage msg)
    throws ConnectException, AuthenticationException
  {
    return getInputStream(msg, DEFAULT_TIMEOUT);
  }

  /**
   * Send the message, allowing the daemon timeout milliseconds, and return the reply's body.
   */
  public InputStream getInputStream(DaemonMessage msg, int timeout)
    throws ConnectException, AuthenticationException
  {
    return getInputStream(msg, timeout, null);
  }

  /**
   * Send the message, accepting the content type, and return the reply's body.
   */
  public InputStream getInputStream(DaemonMessage msg, String contentType)
    throws ConnectException, AuthenticationException
  {
    return getInputStream(msg, DEFAULT_TIMEOUT, contentType);
  }

  private InputStream getInputStream(DaemonMessage msg, int timeout, String accept)
    throws ConnectException, AuthenticationException
  {
    if (msg instanceof EncryptableDaemonMessage && ((EncryptableDaemonMessage)msg).requiresSharedKey())
      ((EncryptableDaemonMessage)msg).setSharedKey(getSharedSecretKey());
    String method = msg.getMethod();
    if (!"POST".equals(method))
    {
      String uri = prepareMessageUri(msg);
      HttpConnection c = getConnection(uri, method, -1L, timeout, null, msg.getConnectionFlags(), accept);
      return readResponse(c, method, uri);
    }

    // the body first: writing it may add parameters to the message's query
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    msg.write(body);
    String uri = prepareMessageUri(msg);
    HttpConnection conn = getConnection(uri, method, body.size(), timeout, null, msg.getConnectionFlags());
    try
    {
      OutputStream out = conn.getOutputStream();
      body.writeTo(out);
      return checkResponse(conn, conn.postComplete(), method, uri);
    }
    catch (ConnectException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      conn.close();
      throw connectError(e);
    }
  }

  /**
   * GET the uri and return the reply's body. The content type, if given, is sent as Accept.
   */
  public InputStream getInputStream(String uri, int flags, String contentType, HttpConnection conn)
    throws ConnectException, AuthenticationException
  {
    HttpConnection c = getConnection(uri, "GET", -1L, DEFAULT_TIMEOUT, conn, flags, contentType);
    return readResponse(c, "GET", uri);
  }

  private InputStream readResponse(HttpConnection c, String method, String uri)
    throws ConnectException, AuthenticationException
  {
    try
    {
      return checkResponse(c, c.getResponseCode(), method, uri);
    }
    catch (ConnectException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      c.close();
      throw connectError(e);
    }
  }

  /**
   * Send the message; return the daemon's error text if it refuses it, else null.
   */
  public String getErrorText(DaemonMessage msg)
    throws ConnectException, AuthenticationException
  {
    try
    {
      sendMessage(msg);
      return null;
    }
    catch (DaemonResponseException e)
    {
      return e.getMessage();
    }
  }

  /**
   * Ask the daemon to reboot its host; false if the daemon refuses.
   */
  public boolean sendRebootRequest(boolean force)
    throws ConnectException, AuthenticationException
  {
    return getErrorText(new RebootMessage(force)) == null;
  }

  public boolean sendRebootRequest()
    throws ConnectException, AuthenticationException
  {
    return sendRebootRequest(false);
  }

  public void sendForceRebootRequest()
    throws ConnectException, AuthenticationException
  {
    sendRebootRequest(true);
  }

////////////////////////////////////////////////////////////////
// Connections
////////////////////////////////////////////////////////////////

  public HttpConnection getConnection(String uri, String method, int timeout)
    throws ConnectException, AuthenticationException
  {
    return getConnection(uri, method, -1L, timeout, null);
  }

  public HttpConnection getConnection(String uri, String method, long contentLength, int timeout, HttpConnection conn)
    throws ConnectException, AuthenticationException
  {
    return getConnection(uri, method, contentLength, timeout, conn, 0);
  }

  public HttpConnection getConnection(String uri, String method, long contentLength, int timeout,
                                      HttpConnection conn, int flags)
    throws ConnectException, AuthenticationException
  {
    return getConnection(uri, method, contentLength, timeout, conn, flags, null);
  }

  /**
   * Open a connection for one request, signed in with the session's authenticator. A request
   * with a body (contentLength >= 0) comes back ready for its body; any other has its reply. The
   * earlier connection, if any, is closed. A 401 with no credentials to give throws
   * DaemonAuthenticationException.
   */
  private HttpConnection getConnection(String uri, String method, long contentLength, int timeout,
                                       HttpConnection conn, int flags, String accept)
    throws ConnectException, AuthenticationException
  {
    if (conn != null) conn.close();
    // only a post sends a body (one of 0 bytes too)
    if (!"POST".equals(method)) contentLength = -1L;
    for (int attempt = 0; ; attempt++)
    {
      HttpConnection c;
      int rc;
      try
      {
        c = createNewConnection(method, contentLength, timeout, flags, uri);
        if (accept != null) c.setRequestHeader("Accept", accept);
        if (authenticator != null) authenticator.setAuthorization(c, uri, challenge);
        rc = connect(c);
      }
      catch (DaemonConnectException e)
      {
        throw e;
      }
      catch (ConnectException e)
      {
        for (DaemonSessionListener l : listeners) l.sessionConnectionError(this, e);
        throw e;
      }
      catch (IOException e)
      {
        throw connectError(e);
      }
      // a request with a body has no reply yet
      if (rc == -1) return c;
      // nothing there: a header request finds no file
      if (rc == 404 && "HEAD".equals(method)) { c.close(); return null; }
      if (rc != 401) { readSessionHeaders(c); return c; }

      // the daemon asks for credentials: answer once with the scheme it names
      if (attempt > 0)
      {
        c.close();
        throw new DaemonAuthenticationException(authenticator == null ? "" : authenticator.getAuthenticationFailureMessage());
      }
      authenticator = Authenticator.make(authenticator, host, port, "platform", c);
      challenge = Authenticator.parseHeader(c, "WWW-Authenticate");
      c.close();
      if (authenticator == null) throw new DaemonAuthenticationException("");
      if (credentials == null && authClient != null) credentials = authClient.getCredentials(authenticator);
      if (credentials == null) throw new DaemonAuthenticationException("");
      authenticator.setCredentials(credentials);
    }
  }

  /**
   * A new connection to the daemon for one request.
   */
  protected HttpConnection createNewConnection(String method, long contentLength, int timeout, int flags, String uri)
    throws IOException
  {
    return initConnection(new HttpConnection(getConnectAddress(), port, uri), method, contentLength, timeout, flags);
  }

  /**
   * Set up a new connection for its request: the method, the length of its body (-1 for none) and
   * the timeout. The flags are the caller's and set nothing here.
   */
  protected HttpConnection initConnection(HttpConnection conn, String method, long contentLength, int timeout, int flags)
    throws IOException
  {
    conn.setRequestMethod(method);
    conn.setContentLength(contentLength);
    conn.setTimeout(timeout);
    return conn;
  }

  /**
   * Send the connection's request: -1 for a request whose body is still to be written, else the
   * reply's code. A failure that is not a ConnectException comes as a DaemonConnectException.
   */
  protected int connect(HttpConnection conn)
    throws ConnectException
  {
    int rc;
    try
    {
      rc = conn.connect();
    }
    catch (ConnectException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw connectError(e);
    }
    if (rc != -1) lastConnected = javax.baja.sys.BAbsTime.now();
    return rc;
  }

  /** Whether web sockets to the daemon run over TLS (a secure session's do). */
  protected boolean useTlsWebSockets() { return false; }

  /** The TLS settings of web sockets to the daemon: none for a plain session. */
  protected org.eclipse.jetty.util.ssl.SslContextFactory getWebSocketSslContextFactory() { return null; }

  /**
   * The address requests go to: the "niagara.daemon.address" setting, this machine by default.
   */
  protected String getConnectAddress()
  {
    return System.getProperty("niagara.daemon.address", "localhost");
  }

  private void readSessionHeaders(HttpConnection c)
  {
    String token = c.getResponseHeader("csrfToken");
    if (token != null) sessionCSRFToken = token;
    String key = c.getResponseHeader("sessionKey");
    if (key != null) sessionKey = key;
  }

  /**
   * The body of a reply of 200 to 299, else DaemonResponseException with the daemon's text.
   */
  private InputStream checkResponse(HttpConnection conn, int rc, String method, String uri)
    throws ConnectException, AuthenticationException
  {
    if (rc >= 200 && rc < 300)
    {
      try
      {
        return conn.getInputStream();
      }
      catch (IOException e)
      {
        throw connectError(e);
      }
    }
    String text = null;
    try (InputStream in = conn.getInputStream())
    {
      text = new DaemonText(XParser.make(in).parse()).message;
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "no daemon text in reply " + rc + " to " + method + " " + uri, e);
    }
    finally
    {
      conn.close();
    }
    if (text == null) throw new DaemonResponseException(rc, getAddressString(), method, uri);
    throw new DaemonResponseException(rc, getAddressString(), text);
  }

  private ConnectException connectError(IOException e)
  {
    return new DaemonConnectException(getAddressString() + ": " + e, e,
      e instanceof java.net.UnknownHostException || e instanceof javax.net.ssl.SSLException);
  }

  /**
   * The daemon could not be reached; fatal when trying again cannot help (its host is unknown,
   * or the secure connection to it fails).
   */
  public static class DaemonConnectException
    extends ConnectException
  {
    public DaemonConnectException(String message, Throwable cause, boolean fatal)
    {
      super(message);
      initCause(cause);
      this.fatal = fatal;
    }

    public boolean isFatal() { return fatal; }

    private final boolean fatal;
  }

  /**
   * Read what is left of the reply, so the request is complete.
   */
  public static void readFully(HttpConnection conn)
    throws ConnectException
  {
    try (InputStream in = conn.getInputStream())
    {
      byte[] buf = new byte[4096];
      while (in.read(buf) >= 0) ;
    }
    catch (ConnectException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      ConnectException ce = new ConnectException(String.valueOf(e));
      ce.initCause(e);
      throw ce;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Logger log = Logger.getLogger("platform.daemon");

  /** Milliseconds a request may take. */
  public static final int DEFAULT_TIMEOUT = 60000;

  /** Where the daemon gives the host properties. */
  static final String HOST_PROPERTIES_URI = "/platformInfo";

  private final String name;
  private final BHost host;
  private final int port;
  private final BHostProperties hostProperties = new BHostProperties();
  private final List<DaemonSessionListener> listeners = new CopyOnWriteArrayList<>();
  private BDefaultDaemonFileSpace fileSpace;
  private BICredentials credentials;
  private AuthenticationClient authClient;
  private volatile Authenticator authenticator;
  /** The fields of the daemon's last WWW-Authenticate challenge. */
  private volatile java.util.Properties challenge;
  private volatile boolean connected;
  private SharedSecretKey sharedSecretKey;
  private javax.baja.util.LexiconText displayName;
  private volatile javax.baja.sys.BAbsTime lastConnected;
  private final Object agentsLock = new Object();
  private javax.baja.agent.AgentList agentList;
  private boolean defaultAgentSet;

  /** How long reconnect waits for the daemon to come back. */
  static final long RECONNECT_MILLIS = 60000L;

  /** Given by the daemon; cleared when the session is reset. */
  volatile String sessionCSRFToken;
  volatile String sessionKey;
}
