// Stand-in for the framework's HTTP client connection (javax.baja.net.UrlConnection): one HTTP/1.1
// request to the URL's host over a socket of its own, whose response is read by readResponse
// (status line and headers, header names kept lower case) and whose body is then the socket's
// input stream, left open for streams that go on (such as MJPEG video).
package javax.baja.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlConnection
  extends HttpConnection
{
  public UrlConnection(URL url)
  {
    super(url.getFile().isEmpty() ? "/" : url.getFile());
    this.url = url;
  }

  public URL getUrl() { return url; }

  public void setRequestMethod(String method) { this.method = method; }
  public String getRequestMethod() { return method; }
  public void setRequestHeader(String name, String value) { requestHeaders.put(name, value); }
  public void setTimeout(int millis) { timeout = millis; }

  /** Sends the request (with the body, if any) and reads the response: its status code. */
  public int connect(byte[] body)
    throws IOException
  {
    int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    socket = new Socket(url.getHost(), port);
    socket.setSoTimeout(timeout);
    StringBuilder req = new StringBuilder();
    req.append(method).append(' ').append(getUri()).append(" HTTP/1.1\r\n");
    req.append("Host: ").append(url.getHost()).append(':').append(port).append("\r\n");
    for (Map.Entry<String, String> h : requestHeaders.entrySet())
      req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
    if (body != null) req.append("Content-Length: ").append(body.length).append("\r\n");
    req.append("\r\n");
    OutputStream out = socket.getOutputStream();
    out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
    if (body != null) out.write(body);
    out.flush();
    in = socket.getInputStream();
    return readResponse(in);
  }

  public int connect(long contentLength) throws IOException { return connect((byte[])null); }

  /** Reads the status line and the headers; the stream is left at the body. */
  protected int readResponse(InputStream in)
    throws IOException
  {
    setStatusLine(new StatusLine(this, in));
    StringBuilder line = new StringBuilder();
    while (true)
    {
      line.setLength(0);
      int ch;
      while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') line.append((char)ch);
      if (ch == -1) throw new EOFException("End of input while reading response.");
      if (line.length() == 0) break;
      int colon = line.indexOf(":");
      if (colon > 0) responseHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
    }
    return getStatusLine().getStatusCode();
  }

  public void setStatusLine(StatusLine statusLine) { this.statusLine = statusLine; }
  public StatusLine getStatusLine() { return statusLine; }

  /** The response headers, by lower case name. */
  public Map<String, String> getResponseHeaderFields() { return responseHeaders; }

  public String getResponseHeader(String name) { return responseHeaders.get(name.toLowerCase()); }

  public Enumeration<String> getResponseHeaderNames() { return java.util.Collections.enumeration(responseHeaders.keySet()); }

  public String getResponseVersion() { return statusLine == null ? null : statusLine.getVersion(); }

  public int getResponseCode() { return statusLine == null ? -1 : statusLine.getStatusCode(); }

  public InputStream getInputStream() throws IOException
  {
    if (in == null) throw new IOException("not connected");
    return in;
  }

  public boolean isOpen() { return socket != null && !socket.isClosed(); }

  public void close()
  {
    try { if (socket != null) socket.close(); }
    catch (IOException e) {}
  }

  private final URL url;
  private String method = "GET";
  private int timeout = 60000;
  private final Map<String, String> requestHeaders = new LinkedHashMap<>();
  private final Map<String, String> responseHeaders = new LinkedHashMap<>();
  private StatusLine statusLine;
  private Socket socket;
  private InputStream in;
}
