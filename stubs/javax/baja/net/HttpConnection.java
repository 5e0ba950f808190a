// Stand-in for the framework's HTTP client connection (javax.baja.net.HttpConnection): one request
// to a host and port, its headers, an optional body and the response. Built on the JDK's
// HttpURLConnection.
package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection
{
  /** A connection for the uri (path and query) on the host and port; nothing is sent yet. */
  public HttpConnection(String hostname, int port, String uri)
    throws IOException
  {
    if (hostname.indexOf(':') >= 0 && !hostname.startsWith("[")) hostname = "[" + hostname + "]";
    this.uri = uri.startsWith("/") ? uri : "/" + uri;
    conn = (HttpURLConnection)new URL("http", hostname, port, this.uri).openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
  }

  /** For subclasses that open the JDK's connection themselves (HttpsConnection over TLS). */
  protected HttpConnection(HttpURLConnection conn, String uri)
  {
    this.uri = uri;
    this.conn = conn;
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
  }

  /** For subclasses that speak HTTP themselves over their own connection (UrlConnection). */
  protected HttpConnection(String uri)
  {
    this.uri = uri;
    this.conn = null;
  }

  public String getUri() { return uri; }

  public void setRequestMethod(String method)
    throws IOException
  {
    conn.setRequestMethod(method);
  }

  public String getRequestMethod() { return conn.getRequestMethod(); }

  public void setRequestHeader(String name, String value) { conn.setRequestProperty(name, value); }

  /** Milliseconds for connecting and for each read. */
  public void setTimeout(int millis)
  {
    conn.setConnectTimeout(millis);
    conn.setReadTimeout(millis);
  }

  /** The length of the request's body, which connect() sends: -1 (the default) for none. */
  public void setContentLength(long contentLength) { this.contentLength = contentLength; }

  /** Send the request with the body length set by setContentLength (see connect(long)). */
  public int connect()
    throws IOException
  {
    return connect(contentLength);
  }

  /**
   * The socket of the connection, where it is known: a TLS connection made with its own socket
   * factory knows it; the JDK's plain HTTP connection does not show it (null).
   */
  public java.net.Socket getSocket() { return null; }

  /**
   * Send the request. A request with a body (contentLength >= 0) answers -1 here: write the
   * body to getOutputStream() then call postComplete(). Else the response code.
   */
  public int connect(long contentLength)
    throws IOException
  {
    if (contentLength >= 0)
    {
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(contentLength);
      bodyPending = true;
      return -1;
    }
    return getResponseCode();
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    if (out == null) out = conn.getOutputStream();
    return out;
  }

  /** The body is written: the response code. */
  public int postComplete()
    throws IOException
  {
    if (out != null) out.flush();
    bodyPending = false;
    return getResponseCode();
  }

  public int getResponseCode()
    throws IOException
  {
    return conn.getResponseCode();
  }

  /** The header of the response; none while the request's body is still to be written. */
  public String getResponseHeader(String name)
  {
    if (bodyPending) return null;
    return conn.getHeaderField(name);
  }

  /** The header as a date in Java millis, or 0 if absent. */
  public long getResponseHeaderDate(String name)
  {
    return conn.getHeaderFieldDate(name, 0L);
  }

  /** The response body (the error body for a code of 400 and up). */
  public InputStream getInputStream()
    throws IOException
  {
    if (getResponseCode() >= 400)
    {
      InputStream err = conn.getErrorStream();
      return err != null ? err : InputStream.nullInputStream();
    }
    return conn.getInputStream();
  }

  public void close()
  {
    conn.disconnect();
  }

  private final String uri;
  private final HttpURLConnection conn;
  private OutputStream out;
  private boolean bodyPending;
  private long contentLength = -1L;

  /** The names of the response's headers. */
  public java.util.Enumeration<String> getResponseHeaderNames()
  {
    java.util.Vector<String> names = new java.util.Vector<>();
    for (String n : conn.getHeaderFields().keySet()) if (n != null) names.add(n);
    return names.elements();
  }

  /** The HTTP version of the response's status line (such as HTTP/1.1); null before a response. */
  public String getResponseVersion()
  {
    String line = conn.getHeaderField(0);
    return line == null ? null : line.split(" ", 2)[0];
  }

  /** The status line of a response read from a stream: version, code and message. */
  public static class StatusLine
  {
    public StatusLine(HttpConnection conn, java.io.InputStream in)
      throws IOException
    {
      StringBuilder sb = new StringBuilder();
      int ch;
      while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') sb.append((char)ch);
      if (ch == -1 && sb.length() == 0) throw new java.io.EOFException("End of input while reading status line.");
      String[] parts = sb.toString().split(" ", 3);
      if (parts.length < 2) throw new IOException("Bad status line: " + sb);
      version = parts[0];
      try { statusCode = Integer.parseInt(parts[1].trim()); }
      catch (NumberFormatException e) { throw new IOException("Bad status line: " + sb); }
      message = parts.length > 2 ? parts[2] : "";
    }

    public String getVersion() { return version; }
    public int getStatusCode() { return statusCode; }
    public String getMessage() { return message; }

    private final String version;
    private final int statusCode;
    private final String message;
  }
}
