// Stand-in for the web server's request-less web op (com.tridium.web.stub.StubWebOp): a web op on a
// target with an in-memory request (form parameters, headers, content type and body as given; GET
// when nothing is posted), run as the admin user, and a response that keeps what is written to it.
package com.tridium.web.stub;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StubWebOp
  extends WebOp
{
  public StubWebOp(OrdTarget target) { this(target, new Request()); }

  /** An op whose request posts the form values (and headers, content type and body) of the given request. */
  public StubWebOp(OrdTarget target, Request request) { this(target, request, new StringWriter()); }

  private StubWebOp(OrdTarget target, Request request, StringWriter body)
  {
    super(request.proxy(), response(body), target);
    this.body = body;
    this.request = request;
    setUser(admin());
    javax.baja.session.SessionUtil.setCurrentNiagaraSuperSession(superSession(request.sessionId));
  }

  /** The super session of the session id: its CSRF token is made at random on first use. */
  private static javax.baja.session.INiagaraSuperSession superSession(String id)
  {
    Map<String, Object> attrs = SESSIONS.computeIfAbsent(id, k -> new java.util.concurrent.ConcurrentHashMap<>());
    String token = (String)attrs.computeIfAbsent("csrfToken", k -> Long.toHexString(new java.security.SecureRandom().nextLong()));
    return () -> token;
  }

  /** The URI the request is made to (its path and query). */
  public void setRequestUri(java.net.URI uri) { request.uri = uri; }

  /** What was written to the response. */
  public String getResponseText() { return body.toString(); }

  /** The request's parts. */
  public static class Request
  {
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Files of a multipart post: the content of each by field name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public String contentType;
    public String body = "";
    java.net.URI uri = java.net.URI.create("/ord");
    private final String sessionId = "stub-" + Integer.toHexString(System.identityHashCode(this));

    HttpServletRequest proxy()
    {
      Map<String, Object> attrs = new LinkedHashMap<>();
      return (HttpServletRequest)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
          switch (m.getName())
          {
            case "getParameter":
              if (params.containsKey((String)a[0])) return params.get((String)a[0]);
              return queryParam(uri, (String)a[0]);
            case "getParameterNames": return Collections.enumeration(params.keySet());
            case "getHeader": return headers.get((String)a[0]);
            case "getContentType": return contentType;
            case "getMethod": return params.isEmpty() && contentType == null ? "GET" : "POST";
            case "getReader": return new BufferedReader(new StringReader(body));
            case "getPart": return files.containsKey((String)a[0]) ? part((String)a[0], files.get((String)a[0])) : null;
            case "getAttribute": return attrs.get((String)a[0]);
            case "setAttribute": attrs.put((String)a[0], a[1]); return null;
            case "isSecure": return false;
            case "getRequestURI": return uri.getPath();
            case "getQueryString": return uri.getRawQuery();
            case "getSession": return session(sessionId);
            case "toString": return "StubWebOp.Request";
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default: return defaultValue(m.getReturnType());
          }
        });
    }
  }

  /** A part of a multipart post holding a file's content. */
  private static javax.servlet.http.Part part(String name, byte[] content)
  {
    return (javax.servlet.http.Part)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
      new Class<?>[] { javax.servlet.http.Part.class }, (p, m, a) -> {
        switch (m.getName())
        {
          case "getName": return name;
          case "getSize": return (long)content.length;
          case "getInputStream": return new java.io.ByteArrayInputStream(content);
          default: return defaultValue(m.getReturnType());
        }
      });
  }

  /** A parameter of the URI's query, decoded; null when absent. */
  private static String queryParam(java.net.URI uri, String name)
  {
    if (uri.getRawQuery() == null) return null;
    for (String kv : uri.getRawQuery().split("&"))
    {
      int eq = kv.indexOf('=');
      String k = java.net.URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8);
      if (k.equals(name)) return eq < 0 ? "" : java.net.URLDecoder.decode(kv.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
    }
    return null;
  }

  /** The request's session: its id and attributes. */
  private static javax.servlet.http.HttpSession session(String id)
  {
    Map<String, Object> attrs = SESSIONS.computeIfAbsent(id, k -> new java.util.concurrent.ConcurrentHashMap<>());
    return (javax.servlet.http.HttpSession)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
      new Class<?>[] { javax.servlet.http.HttpSession.class }, (p, m, a) -> {
        switch (m.getName())
        {
          case "getId": return id;
          case "getAttribute": return attrs.get((String)a[0]);
          case "setAttribute": if (a[1] == null) attrs.remove((String)a[0]); else attrs.put((String)a[0], a[1]); return null;
          case "removeAttribute": attrs.remove((String)a[0]); return null;
          case "toString": return "StubWebOp.Session " + id;
          case "hashCode": return id.hashCode();
          case "equals": return p == a[0];
          default: return defaultValue(m.getReturnType());
        }
      });
  }
  private static final Map<String, Map<String, Object>> SESSIONS = new java.util.concurrent.ConcurrentHashMap<>();

  private static HttpServletResponse response(StringWriter body)
  {
    PrintWriter out = new PrintWriter(body);
    Map<String, String> headers = new LinkedHashMap<>();
    return (HttpServletResponse)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
      new Class<?>[] { StubHttpServletResponse.class }, (p, m, a) -> {
        switch (m.getName())
        {
          case "getWriter": return out;
          case "setHeader": case "addHeader": headers.put((String)a[0], String.valueOf(a[1])); return null;
          case "getHeader": return headers.get((String)a[0]);
          case "toString": return "StubWebOp.Response";
          case "hashCode": return System.identityHashCode(p);
          case "equals": return p == a[0];
          default: return defaultValue(m.getReturnType());
        }
      });
  }

  /** The op runs as the user service's admin; without a user service, as a user of no name. */
  public static BUser admin()
  {
    BUserService users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    BUser admin = users == null ? null : users.getAdmin();
    return admin != null ? admin : new BUser();
  }

  private static Object defaultValue(Class<?> c)
  {
    if (c == boolean.class) return false;
    if (c == int.class) return 0;
    if (c == long.class) return 0L;
    return null;
  }

  private final StringWriter body;
  private final Request request;
}
