/*
 * Wraps another Jetty handler and turns away HTTP TRACE requests with a 405 error, passing every
 * other request unchanged to the wrapped handler if one is set.
 */
package com.tridium.jetty;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * DisallowTraceHandler prevents HTTP TRACE requests from reaching the wrapped
 * handler by returning a 405: Method Not Allowed response
 */
public class DisallowTraceHandler extends HandlerWrapper
{
  @Override
  public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException
  {
    // The comparison is case-sensitive, so only the exact method name TRACE is blocked. The URI is
    // logged through a supplier, so the message is built only when FINE is enabled.
    if ("TRACE".equals(httpServletRequest.getMethod()))
    {
      httpServletResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      LOGGER.log(Level.FINE, () -> String.format("Blocked HTTP TRACE request for URI %s",
              httpServletRequest.getRequestURI()));
      return;
    }

    Handler handler = getHandler();
    // With no wrapped handler, a non-TRACE request is left untouched.
    if (handler != null)
    {
      handler.handle(target, request, httpServletRequest, httpServletResponse);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(DisallowTraceHandler.class.getName());
}
