/*
 * Opens TLS sessions from the workbench to a platform daemon. make reuses a session registered as
 * a host nav child, named by port, while makeIgnoringCache builds an unregistered one. HTTP
 * connections go through HttpsConnection with a socket factory that is shared under a lock: it
 * defaults lazily, can be replaced by setSSLSocketFactory, and is cleared on disconnect. Each
 * connect records its socket for getSessionInfo. WebSocket TLS uses a context whose trust managers
 * are chosen per host and port key.
 */
package com.tridium.platcrypto.daemon.wb;

import com.tridium.crypto.core.cert.TridiumHostnameVerifier;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.TrustManagerBuilder;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.util.BSessionInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.net.HttpConnection;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A session object for the secure daemon (SSL).
 *
 */
public class BDaemonSecureSession
    extends BDaemonSession
{
  /**
   * Returns {@code 'baja:Type'} value describing this object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSession.class);

  /**
   * This is the base of the session name, and make also uses it as the nav child name on the host.
   */
  public static final String PLATFORM_SSL_ORD = "platformssl";

  /**
   * getIcon overlays one of these badges on the superclass icon, depending on whether the session
   * is connected.
   */
  private static final BIcon secureBadgeConnected = BIcon.std("badges/lock.png");
  private static final BIcon secureBadgeDisconnected = BIcon.std("badges/lockDisconnected.png");


  /**
   * Going through make means a session already registered on the host for that port is reused
   * rather than duplicated.
   */
  protected BDaemonSession makeNewSession(BHost host, int port)
  {
    return make(host, port);
  }

  /**
   * This can create a secure (SSL) session to a DaemonChannel.
   */
  public static BDaemonSession makeIgnoringCache(BHost host, int port)
  {
    // Port 5011 yields "noCache:platformssl" and port 5012 yields "noCache:platformssl:5012", so
    // the prefix keeps these names apart from cached ones.
    StringBuilder name = new StringBuilder("noCache:").append(PLATFORM_SSL_ORD);
    if (port != 5011)
    {
      name.append(":").append(port);
    }
    // not registered as a nav child of the host
    return new BDaemonSecureSession(name.toString(), host, port, BOrd.make(""));
  }

  /**
   * This can create a secure (SSL) session to a DaemonChannel.
   */
  public static BDaemonSession make(BHost host, int port)
  {
    // Port 5011 yields "platformssl" and port 5012 yields "platformssl:5012", giving one cached
    // session per host and port.
    StringBuilder name = new StringBuilder(PLATFORM_SSL_ORD);
    if (port != 5011)
    {
      name.append(":").append(port);
    }
    BDaemonSession s = (BDaemonSession)host.getNavChild(name.toString());
    // A nav child of another session type under this name is not reused; a secure session is
    // created and added instead.
    if (s == null || !(s instanceof BDaemonSecureSession))
    {
      BOrd nameOrd = BOrd.make(new BDaemonSecureScheme.DaemonQuery(port));
      s = new BDaemonSecureSession(name.toString(), host, port, nameOrd);
      host.addNavChild(s);
    }
    return s;
  }

  protected BDaemonSecureSession(String name, BHost host, int port, BOrd ordInHost)
  {
    super(name, host, port, ordInHost, LexiconText.make("platCrypto", "daemon.secure.session"));
    this.ordInHost = ordInHost;
    // The absolute ord is fixed at construction and served by both getAbsoluteOrd and getNavOrd;
    // for makeIgnoringCache the ord in the host is empty.
    absOrd = BOrd.make(host.getAbsoluteOrd(), this.ordInHost);
  }

  /**
   * Stays null until the first successful connect; a failed connect leaves the previous socket.
   */
  private Socket lastSocket = null;
  private SocketFactory socketFactory;

  protected HttpConnection createNewConnection(String pMethod, long contentLength, int timeout, int connectionFlags,
                                               String uri)
    throws IOException
  {
    try
    {
      // The lock keeps lazy defaulting, replacement and clearing by disconnect from interleaving
      // with connection creation, and initConnection also runs under it.
      synchronized (SOCKET_FACTORY_LOCK)
      {
        if (socketFactory == null)
        {
          // The default is used only when no factory has been set since construction or since the
          // last disconnect.
          socketFactory = HttpsConnection.getDefaultSocketFactory();
        }
        HttpConnection conn = new HttpsConnection(getHost(), getPort(), uri, socketFactory);
        return initConnection(conn, pMethod, contentLength, timeout, connectionFlags);
      }
    }
    catch (RuntimeException e)
    {
      // An IOException goes to the caller as it is; any other failure is reported as a
      // SocketException that keeps the original cause.
      SocketException se = new SocketException(e.toString());
      se.initCause(e);
      throw se;
    }
  }

  protected void setDefaultAgent()
  {
    getAgentList().remove("platform:DaemonSessionAgent");
    getAgentList().toTop("platformssl:DaemonSecureSessionAgent");
  }

  /**
   *
   * @param socketFactory The socket factory to use when creating new connections
   */
  public final void setSSLSocketFactory(SSLSocketFactory socketFactory)
  {
    // The factory applies to connections created afterwards and lasts until disconnect clears it.
    synchronized (SOCKET_FACTORY_LOCK)
    {
      this.socketFactory = socketFactory;
    }
  }

  private String getHostKey()
    throws UnknownHostException
  {
    return getHostKey(getRemoteHost(), getRemotePort());
  }

  /**
   * Numeric IPv6 names are expanded so that differently written forms of one address map to the
   * same key; hostname "station" with port 5011 gives "station:5011".
   */
  private static String getHostKey(BHost remoteHost, int remotePort)
  {
    String host = remoteHost.getHostname();
    if (IPAddressUtil.isNumericAddr(host) && IPAddressUtil.isIpv6Address(host))
    {
      host = IPAddressUtil.expandIPv6NumericString(host, false);
    }
    return host + ":" + remotePort;
  }

  @Override
  protected int connect(HttpConnection conn) throws ConnectException
  {
    int rc = super.connect(conn);
    lastSocket = conn.getSocket();
    return rc;
  }

  @Override
  protected SslContextFactory getWebSocketSslContextFactory()
  {
    try
    {
      // Checked failures inside the block arrive as PrivilegedActionException and are logged, and
      // the method then returns null.
      return AccessController.doPrivileged((PrivilegedExceptionAction<SslContextFactory>) () -> {
        // resolve CoreCryptoManager, SslContextFactory, and HostnameVerifier.
        ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
        CoreCryptoManager ccm = CoreCryptoManager.get(provider);
        SslContextFactory factory = ccm.getSslContextFactory(ClientTlsParameters.DEFAULT);

        factory.setEndpointIdentificationAlgorithm(null); // endpoint ID is performed by hostname verifier
        // The verifier draws on the exemption store of the same crypto manager that supplied the
        // factory.
        factory.setHostnameVerifier(new TridiumHostnameVerifier(ccm.getExemptionStore()));

        // resolve the trust managers for this host
        SSLContext sslContext = SSLContext.getInstance((String) CryptoSupport.TYPES.get("tlsv1"));
        // Trust managers are resolved per host key, and an UnknownHostException from getHostKey is
        // caught below.
        X509TrustManager[] tm = new TrustManagerBuilder(provider).getTrustManagers(getHostKey());
        // Null key managers give this context no client key material, and a null random source
        // selects the default SecureRandom.
        sslContext.init(null, tm, null);
        factory.setSslContext(sslContext);
        return factory;
      });
    }
    catch (PrivilegedActionException pae)
    {
      log.warning("Error creating websocket SSL context factory: " + pae.getCause().getMessage());
      return null;
    }
  }

  @Override
  protected boolean useTlsWebSockets() { return true; }


  public BSessionInfo getSessionInfo()
  {
    // Without a host no session info is produced.
    BHost host = getHost();
    if (host != null)
    {
      String userName = null;
      // A username is reported only for user credentials; otherwise it stays null.
      if (getCredentials() instanceof BIUserCredentials)
      {
        userName = ((BIUserCredentials) getCredentials()).getUsername();
      }
      // The last connected socket supplies the TLS details, and the FIPS flag comes from the host
      // properties.
      return BSslSessionInfo.make(host.getHostname(), getLastConnectedAbsTime(), lastSocket, userName,
                                 host.getHostname(), getHostProperties().isFips());
    }
    return null;
  }

  /**
   * @param newSettings the new platform SSL settings
   * @return true if SSL is disabled in the new settings, else return false.
   */
  @Override
  public boolean shouldDowngrade(BPlatformSSLSettings newSettings)
  {
    // Disabling SSL in the new settings is the only case that triggers a downgrade.
    return !newSettings.getSslEnabled();
  }

  @Override
  public boolean isSecure()
  {
    return true;
  }

  @Override
  protected String getLexiconPrefix() { return "DaemonSecureSession."; }

  /**
   * This is the same port that the naming in make and makeIgnoringCache leaves out.
   */
  @Override
  protected int getDefaultPort() {return 5011; }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(super.getIcon(),
          (isConnected() ? secureBadgeConnected : secureBadgeDisconnected)
    );
  }


  @Override
  public synchronized void disconnect(boolean clearCredentials)
  {
    // The factory is cleared after the superclass disconnect, so the next connection falls back to
    // the default, even if setSSLSocketFactory had installed another.
    super.disconnect(clearCredentials);

    synchronized(SOCKET_FACTORY_LOCK)
    {
      socketFactory = null;
    }
  }

  @Override
  public BOrd getNavOrd()
  {
    return getAbsoluteOrd();
  }

  public BOrd getOrdInHost()
  {
    return ordInHost;
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    return absOrd;
  }

  /**
   * Each session has its own lock, so only connections of the same session wait on each other.
   */
  private final Object SOCKET_FACTORY_LOCK = new Object();
  private BOrd ordInHost;
  private BOrd absOrd;
}
