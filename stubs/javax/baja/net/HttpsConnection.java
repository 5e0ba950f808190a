// Stand-in for the framework's HTTPS client connection (javax.baja.net.HttpsConnection): an HTTP
// connection over TLS (the JDK's HttpsURLConnection). Made with a host, port, uri and socket factory
// it is a request like any HttpConnection's, and it knows the socket its factory made. Made with a
// host, port and url alone, newRequest(url) sends a GET to the url (a new connection each time).
package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsConnection
  extends HttpConnection
{
  /** For newRequest(url): nothing is opened yet. */
  public HttpsConnection(BIpHost host, int port, String url)
  {
    super(url);
    this.host = host;
    this.port = port;
    this.url = url;
  }

  /** A request for the uri (path and query) on the host and port over TLS, its sockets made by the factory. */
  public HttpsConnection(BHost host, int port, String uri, SocketFactory factory)
    throws IOException
  {
    this(host, port, uri, factory, new Socket[1]);
  }

  private HttpsConnection(BHost host, int port, String uri, SocketFactory factory, Socket[] made)
    throws IOException
  {
    super(open(host.getHostname(), port, uri, factory, made), uri.startsWith("/") ? uri : "/" + uri);
    this.host = host;
    this.port = port;
    this.url = uri;
    this.made = made;
  }

  private static HttpsURLConnection open(String hostname, int port, String uri, SocketFactory factory, Socket[] made)
    throws IOException
  {
    if (hostname.indexOf(':') >= 0 && !hostname.startsWith("[")) hostname = "[" + hostname + "]";
    HttpsURLConnection c = (HttpsURLConnection)new URL("https", hostname, port, uri.startsWith("/") ? uri : "/" + uri).openConnection();
    SSLSocketFactory tls = factory instanceof SSLSocketFactory ? (SSLSocketFactory)factory : (SSLSocketFactory)getDefaultSocketFactory();
    c.setSSLSocketFactory(new Recording(tls, made));
    return c;
  }

  /**
   * The socket factory TLS connections are made with by default: a new client factory of the crypto
   * manager (CertManagerFactory), which checks servers against its trust stores and exemptions; the
   * JDK's default where the manager makes none.
   */
  public static javax.net.SocketFactory getDefaultSocketFactory()
  {
    try { return javax.baja.security.crypto.CertManagerFactory.getInstance().getClientSocketFactory(javax.baja.nre.security.ClientTlsParameters.DEFAULT); }
    catch (Exception e) { return javax.net.ssl.SSLSocketFactory.getDefault(); }
  }

  @Override
  public Socket getSocket()
  {
    return made != null ? made[0] : super.getSocket();
  }

  @Override
  public void setRequestHeader(String name, String value)
  {
    if (made != null) super.setRequestHeader(name, value);
    else headers.put(name, value);
  }

  /** Sends a GET for the url: the status code. */
  public int newRequest(String url)
    throws IOException
  {
    conn = (HttpsURLConnection)new URL(url).openConnection();
    for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
    return conn.getResponseCode();
  }

  public int getStatusCode() throws IOException { return conn != null ? conn.getResponseCode() : getResponseCode(); }
  public String getStatusMessage() throws IOException { return conn != null ? conn.getResponseMessage() : null; }

  @Override
  public String getResponseHeader(String name) { return conn != null ? conn.getHeaderField(name) : super.getResponseHeader(name); }

  @Override
  public InputStream getInputStream() throws IOException { return conn != null ? conn.getInputStream() : super.getInputStream(); }

  @Override
  public void close()
  {
    if (conn != null) conn.disconnect();
    else if (made != null) super.close();
  }

  /** Hands out the factory's sockets, keeping the last one made. */
  private static final class Recording
    extends SSLSocketFactory
  {
    Recording(SSLSocketFactory f, Socket[] made) { this.f = f; this.made = made; }

    private Socket keep(Socket s) { made[0] = s; return s; }

    @Override public String[] getDefaultCipherSuites() { return f.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
    @Override public Socket createSocket() throws IOException { return keep(f.createSocket()); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return keep(f.createSocket(s, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException { return keep(f.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return keep(f.createSocket(host, port, local, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return keep(f.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return keep(f.createSocket(host, port, local, localPort)); }

    private final SSLSocketFactory f;
    private final Socket[] made;
  }

  final BHost host;
  final int port;
  final String url;
  private Socket[] made;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private HttpsURLConnection conn;
}
