// Stand-in for the station's web framework (com.tridium.web.servlets): the web launcher servlet. The
// stand-in serves no launcher files; it tells which of its requests load before a login.
package com.tridium.web.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebStartServlet
  extends HttpServlet
{
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  /** Launcher descriptors and jars, fetched by the launcher before it has a login. */
  public static boolean matchDeferredAuthRequest(String uri)
  {
    return uri.startsWith("/webstart/") && (uri.endsWith(".jnlp") || uri.endsWith(".jar"));
  }

  public static String getAppletHref()
  {
    return "/wb/wbapplet.html";
  }

  public static boolean isJxBrowserJarRequest(String uri)
  {
    return uri.startsWith("/wb/bin/ext/jxbrowser") && uri.endsWith(".jar");
  }
}
