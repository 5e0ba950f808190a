// Stand-in for the developer driver toolkit's HTTP comm (com.tridium.ndriver.comm.http): sends a
// network's HTTP requests to their devices (over javax.baja.net.UrlConnection), retrying on I/O
// failure as the request asks. A 401 answered while the request holds credentials is sent again
// with them (Basic). A status of 400 and up fails the request.
package com.tridium.ndriver.comm.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.net.UrlConnection;

public class HttpComm
{
  public NHttpResponse sendRequest(NHttpRequest request)
    throws Exception
  {
    IOException last = null;
    for (int attempt = 0; attempt <= Math.max(0, request.getRetryCount()); attempt++)
    {
      try { return send(request); }
      catch (IOException e) { last = e; }
    }
    throw last;
  }

  /** Sends the request and leaves its response body open as a stream. */
  public NHttpStream openStream(NHttpRequest request)
    throws Exception
  {
    UrlConnection conn = connect(request);
    return new NHttpStream(conn, conn.getResponseCode());
  }

  private NHttpResponse send(NHttpRequest request)
    throws IOException
  {
    UrlConnection conn = connect(request);
    if (!request.processHttpStream(conn))
      return new NHttpResponse(conn.getResponseCode(), new LinkedHashMap<>(conn.getResponseHeaderFields()), null);
    try
    {
      byte[] body = readBody(conn);
      return new NHttpResponse(conn.getResponseCode(), new LinkedHashMap<>(conn.getResponseHeaderFields()), body);
    }
    finally { conn.close(); }
  }

  private UrlConnection connect(NHttpRequest request)
    throws IOException
  {
    UrlConnection conn = open(request, null);
    if (conn.getResponseCode() == 401 && request.getUsernamePassword() != null)
    {
      readBody(conn);
      conn.close();
      String user = request.getUsernamePassword().getUsername();
      String pass = request.getUsernamePassword().getPassword().getValue();
      conn = open(request, "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
    }
    if (conn.getResponseCode() >= 400)
    {
      String msg = conn.getStatusLine().getMessage();
      conn.close();
      throw new IOException("HTTP " + conn.getResponseCode() + " " + msg);
    }
    return conn;
  }

  private UrlConnection open(NHttpRequest request, String authorization)
    throws IOException
  {
    String uri = request.getUri();
    if (uri.startsWith("http://") || uri.startsWith("https://"))
    {
      URL u = new URL(uri);
      uri = u.getFile().isEmpty() ? "/" : u.getFile();
    }
    if (!uri.startsWith("/")) uri = "/" + uri;
    UrlConnection conn = new UrlConnection(new URL("http", request.getAddress().getHost(), request.getAddress().getPort(), uri));
    conn.setRequestMethod(request.getMethod());
    conn.setTimeout(request.getResponseTimeOut());
    for (Map.Entry<String, String> h : request.getHeaders().entrySet()) conn.setRequestHeader(h.getKey(), h.getValue());
    if (authorization != null) conn.setRequestHeader("Authorization", authorization);
    if (request.getContentType() != null) conn.setRequestHeader("Content-Type", request.getContentType());
    conn.connect(request.getContent());
    return conn;
  }

  private static byte[] readBody(UrlConnection conn)
    throws IOException
  {
    InputStream in = conn.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String len = conn.getResponseHeader("Content-Length");
    byte[] buf = new byte[4096];
    if (len != null)
    {
      int left = Integer.parseInt(len.trim());
      while (left > 0)
      {
        int n = in.read(buf, 0, Math.min(buf.length, left));
        if (n < 0) break;
        out.write(buf, 0, n);
        left -= n;
      }
    }
    else
    {
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
