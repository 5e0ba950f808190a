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
    setUser(admin());
  }

  /** What was written to the response. */
  public String getResponseText() { return body.toString(); }

  /** The request's parts. */
  public static class Request
  {
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String contentType;
    public String body = "";

    HttpServletRequest proxy()
    {
      Map<String, Object> attrs = new LinkedHashMap<>();
      return (HttpServletRequest)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
          switch (m.getName())
          {
            case "getParameter": return params.get((String)a[0]);
            case "getParameterNames": return Collections.enumeration(params.keySet());
            case "getHeader": return headers.get((String)a[0]);
            case "getContentType": return contentType;
            case "getMethod": return params.isEmpty() && contentType == null ? "GET" : "POST";
            case "getReader": return new BufferedReader(new StringReader(body));
            case "getAttribute": return attrs.get((String)a[0]);
            case "setAttribute": attrs.put((String)a[0], a[1]); return null;
            case "isSecure": return false;
            case "getRequestURI": return "/ord";
            case "toString": return "StubWebOp.Request";
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default: return defaultValue(m.getReturnType());
          }
        });
    }
  }

  private static HttpServletResponse response(StringWriter body)
  {
    PrintWriter out = new PrintWriter(body);
    Map<String, String> headers = new LinkedHashMap<>();
    return (HttpServletResponse)Proxy.newProxyInstance(StubWebOp.class.getClassLoader(),
      new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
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
  private static BUser admin()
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
}
