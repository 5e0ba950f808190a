// Stand-in for the framework's HTTPS client connection (javax.baja.net.HttpsConnection): a GET to
// the host's url over TLS (the JDK's HttpsURLConnection); a new connection for each request.
package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BIpHost;

public class HttpsConnection
{
  public HttpsConnection(BIpHost host, int port, String url)
  {
    this.host = host;
    this.port = port;
    this.url = url;
  }

  /** The socket factory TLS connections are made with by default. */
  public static javax.net.SocketFactory getDefaultSocketFactory() { return javax.net.ssl.SSLSocketFactory.getDefault(); }

  public void setRequestHeader(String name, String value) { headers.put(name, value); }

  /** Sends a GET for the url: the status code. */
  public int newRequest(String url)
    throws IOException
  {
    conn = (javax.net.ssl.HttpsURLConnection)new URL(url).openConnection();
    for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
    return conn.getResponseCode();
  }

  public int getStatusCode() throws IOException { return conn.getResponseCode(); }
  public String getStatusMessage() throws IOException { return conn.getResponseMessage(); }
  public String getResponseHeader(String name) { return conn.getHeaderField(name); }
  public InputStream getInputStream() throws IOException { return conn.getInputStream(); }

  final BIpHost host;
  final int port;
  final String url;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private javax.net.ssl.HttpsURLConnection conn;
}
