// Stand-in for the cloud connector module's HTTP helpers (com.tridium.cloud.util): JSON requests to
// the cloud platform's REST services over java.net's HTTP client. A request writes its body with a
// writer function, reads the answer with a reader function and can hand the answer's headers to a
// header consumer; an error status throws HttpStatusException.
package com.tridium.cloud.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

public abstract class HttpUtils
{
  /** The header of a bearer token. */
  public static Map<String, String> makeAuthHeaderMap(String bearerToken)
  {
    Map<String, String> map = new HashMap<>();
    map.put("Authorization", "Bearer " + bearerToken);
    return map;
  }

  public static HttpURLConnection makeConnection(URI uri)
    throws IOException
  {
    return (HttpURLConnection)uri.toURL().openConnection();
  }

  public static HttpURLConnection makeConnection(String uri)
    throws IOException
  {
    return makeConnection(URI.create(uri));
  }

  /** A body writer of the text (UTF-8). */
  public static Function<OutputStream, Void> fromStringToOutputStreamFunc(String text)
  {
    return out -> {
      try { out.write(text.getBytes(StandardCharsets.UTF_8)); return null; }
      catch (IOException e) { throw new UncheckedIOException(e); }
    };
  }

  public static Function<OutputStream, Void> fromStringToOutputStreamFunc(JSONObject json)
  {
    return fromStringToOutputStreamFunc(json.toString());
  }

  public static JSONObject fromInputStreamToJsonObject(InputStream in)
  {
    return new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
  }

  public static JSONArray fromInputStreamToJsonArray(InputStream in)
  {
    return new JSONArray(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
  }

  public abstract Object get(String url, Map<String, String> headers,
                             Optional<? extends Function<InputStream, ?>> reader,
                             Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException;

  public abstract Object post(String url, String contentType, Map<String, String> headers, long contentLength,
                              Optional<? extends Function<OutputStream, ?>> writer,
                              Optional<? extends Function<InputStream, ?>> reader,
                              Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException;

  public abstract Object delete(String url, Map<String, String> headers,
                                Optional<? extends Function<InputStream, ?>> reader,
                                Optional<? extends java.util.function.Consumer<? super Map<String, java.util.List<String>>>> headerReader)
    throws IOException, HttpStatusException;

  public abstract void setConnectTimeout(int millis);
  public abstract void setReadTimeout(int millis);
}
