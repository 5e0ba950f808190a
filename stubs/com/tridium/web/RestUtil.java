// Stand-in for the web framework's REST helper (com.tridium.web.RestUtil): reads the Accept header
// of a request for a JSON media type (plain "application/json", or a custom one of the form
// "application/vnd.<protocol>.v<version>+json"), matches the path of the request and sets the
// response's content type and caching.
package com.tridium.web;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.nre.util.Version;

public class RestUtil
{
  public RestUtil(HttpServletRequest req, HttpServletResponse resp)
  {
    this.req = req;
    this.resp = resp;
    String path = req.getPathInfo();
    this.path = path == null ? "" : path;
  }

  /** True when the client takes JSON: no Accept header, any type, or a JSON type. */
  public boolean acceptJson() { return getJsonAccept() != null; }

  /** The JSON media type the client accepts first; null when it takes none. */
  public Accept getJsonAccept()
  {
    String header = req.getHeader("Accept");
    if (header == null || header.trim().isEmpty()) return new Accept("application/json");
    for (String range : header.split(","))
    {
      String type = range.split(";")[0].trim().toLowerCase();
      if (type.equals("*/*") || type.equals("application/*") || type.equals("application/json")) return new Accept("application/json");
      if (type.startsWith("application/") && type.endsWith("+json")) return new Accept(range.split(";")[0].trim());
    }
    return null;
  }

  /** True when the request's path (after the servlet's own) matches the pattern. */
  public boolean matches(Pattern pattern) { return pattern.matcher(path).matches(); }

  /** The path's part of the index, counted from 0 ("/data/x": 0 is "data", 1 is "x"); null past the end. */
  public String get(int index)
  {
    String[] parts = path.replaceFirst("^/", "").split("/");
    return index < parts.length ? parts[index] : null;
  }

  /** Answers in the accepted media type (a plain JSON accept answers in the given type). */
  public RestUtil respond(Accept accept, String contentType)
  {
    resp.setContentType((accept.isCustomMediaType() ? accept.getMediaType() : contentType) + ";charset=UTF-8");
    return this;
  }

  public RestUtil respondNoCache()
  {
    resp.setHeader("Cache-Control", "no-cache");
    return this;
  }

  /** An accepted JSON media type. */
  public static class Accept
  {
    Accept(String mediaType)
    {
      this.mediaType = mediaType;
      String sub = mediaType.substring(mediaType.indexOf('/') + 1);
      if (sub.startsWith("vnd.") && sub.endsWith("+json"))
      {
        String body = sub.substring(4, sub.length() - 5);
        int v = body.lastIndexOf(".v");
        protocol = v < 0 ? body : body.substring(0, v);
        version = v < 0 ? null : body.substring(v + 2);
      }
    }

    public String getMediaType() { return mediaType; }
    public boolean isCustomMediaType() { return protocol != null; }
    public String getCustomProtocol() { return protocol; }
    /** The version of the custom type; 0 when it names none or a bad one. */
    public Version getCustomVersion()
    {
      try { return new Version(version == null ? "0" : version); }
      catch (NumberFormatException e) { return new Version("0"); }
    }

    private final String mediaType;
    private String protocol;
    private String version;
  }

  private final HttpServletRequest req;
  private final HttpServletResponse resp;
  private final String path;
}
