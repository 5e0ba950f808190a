/*
 * Handles two jobs for each request: it can force requests onto one configured hostname, and it
 * sends GET / to /ord and serves /favicon.ico and /robots.txt through a DefaultServlet it owns.
 * doStart reads the redirect hostname from the web service and initialises the servlet, doStop
 * destroys the servlet, and handle uses the stored hostname on every request. A noRedirect=true
 * query parameter skips the redirect and also sets a noRedirect cookie that skips it on later
 * requests.
 */
package com.tridium.jetty;

import com.tridium.web.BHostnameRedirectSettings;
import com.tridium.web.CookieUtil;
import com.tridium.web.servlets.DefaultServlet;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * NiagaraDefaultHandler is our own AbstractHandler which adds in some default
 * behavior for the Niagara server. The handler receives a request and checks
 * whether the client should be redirected to another hostname before
 * proceeding with normal processing of the request.
 */
final class NiagaraDefaultHandler extends AbstractHandler
{
  @Override
  protected void doStart() throws Exception
  {
    super.doStart();
    try
    {
      // If the web service is missing, the catch below logs and leaves redirectHost null, which
      // turns redirection off. A blank configured hostname does the same, and the servlet is still
      // initialised in both cases.
      BWebService service = (BWebService) Sys.getService(BWebService.TYPE);
      BHostnameRedirectSettings settings = service.getHostnameRedirectSettings();

      if (settings.getRedirectToHostname())
      {
        String redirectHost = settings.getHostname();
        if (!redirectHost.isEmpty())
        {
          LOGGER.info(String.format("Configuring web server to redirect all traffic to <%s>.", redirectHost));
          this.redirectHost = redirectHost;
        }
        else
        {
          LOGGER.warning("Web Service configured to redirect to blank hostname. Ignoring redirect settings.");
        }
      }

    }
    catch (ServiceNotFoundException e)
    {
      LOGGER.warning("Web Service not found, skipping hostname redirection configuration.");
    }

    defaultServlet.init();
  }

  @Override
  protected void doStop() throws Exception
  {
    super.doStop();
    defaultServlet.destroy();
  }


  public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException
  {
    if (redirectHost != null)
    {
      URL requestURL = new URL(httpServletRequest.getRequestURL().toString());
      String requestHost = requestURL.getHost();

      // Hosts are compared case-insensitively; a request already on the configured host goes
      // straight to the GET handling below.
      if (!requestHost.equalsIgnoreCase(redirectHost))
      {
        Cookie noRedirectCookie = CookieUtil.getCookieFromName(httpServletRequest, "noRedirect");
        if ((noRedirectCookie != null) && "true".equals(noRedirectCookie.getValue()))
        {
          if (LOGGER.isLoggable(Level.FINE))
          {
            LOGGER.fine("noRedirect cookie found, skipping hostname redirect.");
          }
        }
        else
        {
          if (!"true".equals(httpServletRequest.getParameter("noRedirect")))
          {
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine(String.format("redirecting request to <%s>", redirectHost));
            }

            String queryString = httpServletRequest.getQueryString();
            queryString = (queryString != null) && !queryString.isEmpty() ? '?' + queryString : "";

            // The request URL carries no query string, so it is appended again. For example, a
            // request on port 8443 for /ord with query a=1 gets a 301 to the configured host with
            // the same protocol, port 8443 and /ord?a=1. When the URL has no explicit port,
            // getPort is -1 and no port is written.
            String file = requestURL.getFile() + queryString;
            URL redirectURL = new URL(requestURL.getProtocol(), redirectHost, requestURL.getPort(), file);
            httpServletResponse.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            httpServletResponse.setHeader("Location", redirectURL.toString());
            request.setHandled(true);
            return;
          }
          else
          {
            if (LOGGER.isLoggable(Level.FINE))
            {
              LOGGER.fine("noRedirect parameter found, skipping hostname redirect.");
            }
            // The cookie set here lets later requests pass the cookie check above, and this
            // request carries on to the GET handling below instead of returning.
            Cookie cookieResponse = CookieUtil.createCookie("noRedirect", "true", -1);
            httpServletResponse.addCookie(cookieResponse);
          }
        }
      }
    }

    // Only GET is handled here; any other method, or a GET for another target, returns without
    // marking the request handled.
    if (httpServletRequest.getMethod().equals("GET")) {
      if (target.equals("/")) {
        httpServletResponse.sendRedirect("/ord");
        request.setHandled(true);
      } else if (target.equals("/favicon.ico") || target.equals("/robots.txt")) {
        // use default servlet to serve favicon and robots.txt
        defaultServlet.service(httpServletRequest, httpServletResponse);
        // always report success for these resources
        httpServletResponse.setStatus(HttpServletResponse.SC_OK);
        request.setHandled(true);
      }
    }
  }

  private static final Logger LOGGER = Logger.getLogger("jetty");

  private DefaultServlet defaultServlet = new DefaultServlet();

  private String redirectHost = null;
}
