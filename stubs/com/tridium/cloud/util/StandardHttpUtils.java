// Stand-in for the cloud connector module's HTTP helpers (com.tridium.cloud.util): the HttpUtils of
// java.net's HttpURLConnection, with connect and read timeouts.
package com.tridium.cloud.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class StandardHttpUtils
  extends HttpUtils
{
  /** The shared instance. */
  public static StandardHttpUtils getInstance() { return INSTANCE; }

  /** A new instance, for timeouts of its own. */
  public static StandardHttpUtils make() { return new StandardHttpUtils(); }

  @Override
  public Object get(String url, Map<String, String> headers, Optional<? extends Function<InputStream, ?>> reader,
                    Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException
  {
    return request("GET", url, null, headers, -1L, Optional.empty(), reader, headerReader);
  }

  @Override
  public Object post(String url, String contentType, Map<String, String> headers, long contentLength,
                     Optional<? extends Function<OutputStream, ?>> writer, Optional<? extends Function<InputStream, ?>> reader,
                     Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException
  {
    return request("POST", url, contentType, headers, contentLength, writer, reader, headerReader);
  }

  @Override
  public Object delete(String url, Map<String, String> headers, Optional<? extends Function<InputStream, ?>> reader,
                       Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException
  {
    return request("DELETE", url, null, headers, -1L, Optional.empty(), reader, headerReader);
  }

  private Object request(String method, String url, String contentType, Map<String, String> headers, long contentLength,
                         Optional<? extends Function<OutputStream, ?>> writer, Optional<? extends Function<InputStream, ?>> reader,
                         Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException
  {
    HttpURLConnection conn = makeConnection(url);
    try
    {
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      conn.setRequestMethod(method);
      conn.setUseCaches(false);
      if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
      headers.forEach(conn::setRequestProperty);
      if ("POST".equals(method))
      {
        conn.setDoOutput(true);
        if (contentLength >= 0) conn.setFixedLengthStreamingMode(contentLength);
        try (OutputStream out = conn.getOutputStream())
        {
          if (writer.isPresent()) writer.get().apply(out);
        }
      }
      int status = conn.getResponseCode();
      if (status >= 400)
      {
        String text = "";
        try (InputStream err = conn.getErrorStream())
        {
          if (err != null) text = new String(err.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new HttpStatusException(status, text);
      }
      if (headerReader.isPresent())
      {
        // header names are case-insensitive (the status line's null key is left out)
        Map<String, List<String>> fields = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        conn.getHeaderFields().forEach((k, v) -> { if (k != null) fields.put(k, v); });
        headerReader.get().accept(fields);
      }
      try (InputStream in = conn.getInputStream())
      {
        return reader.isPresent() ? reader.get().apply(in) : null;
      }
    }
    finally
    {
      conn.disconnect();
    }
  }

  @Override
  public void setConnectTimeout(int millis) { connectTimeout = millis; }

  @Override
  public void setReadTimeout(int millis) { readTimeout = millis; }

  private static final StandardHttpUtils INSTANCE = new StandardHttpUtils();

  private volatile int connectTimeout = 120000;
  private volatile int readTimeout = 600000;
}
