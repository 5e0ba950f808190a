/*
 * Jetty WebSocket servlet that applies idle-timeout and message size limits read from system
 * properties, then installs a creator that makes a BBoxWebSocketAcceptor.BoxWebSocket for each
 * upgrade request. The creator returns null, so no socket is made, when the box service or its web
 * socket acceptor is not operational, when either service is absent, or when the web service
 * requires HTTPS and the request is not secure.
 */
package com.tridium.box;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Servlet that creates Box web sockets.
 *
 */
public final class BoxWebSocketServlet
  extends WebSocketServlet
{
  public void configure(WebSocketServletFactory factory)
  {
    WebSocketPolicy policy = factory.getPolicy();
    // The idle timeout is in milliseconds; it defaults to 60000 unless box.ws.idleTimeout is set.
    policy.setIdleTimeout(idleTimeout);
    policy.setMaxTextMessageBufferSize(maxTextMessageBufferSize);
    policy.setMaxTextMessageSize(maxTextMessageSize);
    policy.setMaxBinaryMessageBufferSize(maxBinaryMessageBufferSize);
    policy.setMaxBinaryMessageSize(maxBinaryMessageSize);

    factory.setCreator(new BoxWebSocketCreator());
  }
  
  private static class BoxWebSocketCreator implements WebSocketCreator
  {
    public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp)
    {
      try
      {
        // Sys.getService throws ServiceNotFoundException when either service is missing; the catch
        // below turns that into a null result.
        BBoxService boxService = (BBoxService)Sys.getService(BBoxService.TYPE);
        BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
  
        // The HTTPS rule needs both httpsEnabled and httpsOnly, so a plain request is still
        // accepted when HTTPS is enabled but not exclusive.
        if(!boxService.isOperational() ||
           !boxService.getWebSocketAcceptor().isOperational() ||
           (webService.getHttpsEnabled() && webService.getHttpsOnly() && !req.isSecure()))
          return null;
        
        // The socket is given the HTTP session of the upgrade request.
        return new BBoxWebSocketAcceptor.BoxWebSocket(req.getSession());
      }
      catch(ServiceNotFoundException e)
      {
        return null;
      }
    }
  }
  
  // tunables for jetty Web Sockets
  private static final long    idleTimeout                    = AccessController.doPrivileged((PrivilegedAction<Long>   )() -> Long.getLong("box.ws.idleTimeout",                    60000L));
  /**
   * Limits are in bytes and each can be overridden by its box.ws system property; defaults are
   * text 64 KB buffer and 256 KB message, binary 64 KB buffer and 128 KB message.
   */
  private static final int     maxTextMessageBufferSize       = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.ws.maxTextMessageBufferSize",       64*1024));
  private static final int     maxTextMessageSize             = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.ws.maxTextMessageSize",             256*1024));
  private static final int     maxBinaryMessageBufferSize     = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.ws.maxBinaryMessageBufferSize",     64*1024));
  private static final int     maxBinaryMessageSize           = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("box.ws.maxBinaryMessageSize",           128*1024));
}
