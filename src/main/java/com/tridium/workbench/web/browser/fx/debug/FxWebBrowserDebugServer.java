/*
 * Runs one local Jetty WebSocket server per WebView to bridge the engine's built-in debugger to a
 * DevTools front end. connect assigns a port, records the server in a static map and queues start
 * on the FX thread; start enables the debugger, serves a single WebSocket path and forwards engine
 * messages to the connected socket. Text from that socket goes back to the engine through
 * sendMessageToBrowser. Only one client is accepted at a time, tracked as a servlet-context
 * attribute, and disconnect queues stop on the FX thread before removing the map entry.
 */
package com.tridium.workbench.web.browser.fx.debug;

import com.sun.javafx.scene.web.Debugger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * FxWebBrowserDebugServer is used to communicate between the FX WebEngine local and
 * the remote devtool browser.  User can connect to an enabled web browser by opening
 * a tab pointing to the 'debugUrl'.
 */
public class FxWebBrowserDebugServer
{


////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static FxWebBrowserDebugServer connect(WebView webView) throws Exception
  {
    // A null view starts nothing and yields null.
    if (webView == null) return null;

    // Repeated calls for the same view return the server already made for it.
    FxWebBrowserDebugServer server = debuggerMap.get(webView);
    if (server == null)
    {
      // The next port is one past the highest port in use, or START_PORT when the map is empty;
      // with servers on 9222 and 9223 the new one gets 9224, and freed lower ports are not reused.
      int lastPort = debuggerMap.values().stream().map(s -> s.port).reduce(Math::max).orElse(START_PORT - 1);
      server = new FxWebBrowserDebugServer(lastPort+1);
      // start only queues work on the FX thread, so the returned server may not be listening yet.
      debuggerMap.put(webView, server);
      server.start(webView);
    }
    return server;
  }

  public static void disconnect(WebView webView)
  {
    FxWebBrowserDebugServer server = debuggerMap.get(webView);
    if (server != null)
    {
      try
      {
        // Failures while stopping are printed, and the entry is still removed below.
        server.stop();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      debuggerMap.remove(webView);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private FxWebBrowserDebugServer(int port)
  {
    this.port = port;
  }

  public String getDebugUrl()
  {
    // The ws path must match the servlet path registered in start.
    return "chrome-devtools://devtools/bundled/inspector.html?ws=localhost:" + port + "/devtools/page/1";
  }

  public void start(WebView webView)
  {
    // The debugger belongs to the WebEngine, so the setup runs on the FX application thread.
    Platform.runLater(() ->
                      {
    AccessController.<Void>doPrivileged((PrivilegedAction<Void>) () ->
    {
      try
      {
        // Bound to the loopback address, so only local clients can connect.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

        debugger = getDebugger(webView);
        debugger.setEnabled(true);
        // Turns on the Network domain in the engine's debugger before any client attaches.
        debugger.sendMessage("{\"id\" : -1, \"method\" : \"Network.enable\"}");

        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");

        ServletHolder devToolsHolder = new ServletHolder(new DevToolsWebSocketServlet());
        // Single fixed page path, matching getDebugUrl.
        contextHandler.addServlet(devToolsHolder, "/devtools/page/1");

        server.setHandler(contextHandler);

        server.start();

        // Engine output goes to the registered socket; when no client is connected the message is
        // dropped. The callback must return a value, hence null.
        debugger.setMessageCallback(data ->
                                    {
                                      DevToolsWebSocket mainSocket = getWebSocket(contextHandler);
                                      if (mainSocket != null)
                                      {
                                        try
                                        {
                                          mainSocket.sendMessage((String) data);
                                        }
                                        catch (IOException e)
                                        {
                                          e.printStackTrace();
                                        }
                                      }

                                      return null;
                                    });
      }
      catch (Exception e)
      {
        // Setup errors are printed and swallowed, so the server stays in the map even if it never
        // started.
        e.printStackTrace();
      }
      return null;
    });
    });
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private Debugger getDebugger(WebView webView) throws Exception
  {
    WebEngine engine = webView.getEngine();

    Debugger debugger = engine.impl_getDebugger();
    return debugger;
  }

  private void stop() throws Exception
  {
    // Runs later on the FX thread, so disconnect returns before the server has stopped.
    Platform.runLater(() ->
                      {
                        if (debugger != null)
                        {
                          // Disabling the debugger first stops further engine messages during
                          // shutdown.
                          debugger.setEnabled(false);
                          debugger = null;
                        }

                        if (server != null)
                        {
                          try
                          {
                            server.stop();
                            // join waits for Jetty's threads to finish.
                            server.join();
                          }
                          catch (Exception e)
                          {
                            log.log(Level.SEVERE, "Error stopping debug server", e);
                          }
                          server = null;
                        }
                      });
  }

  private void sendMessageToBrowser(String data)
  {
    // Client commands reach the engine on the FX thread and are ignored once stop has cleared the
    // debugger.
    Platform.runLater(() ->
                      {
                        if (debugger != null)
                        {
                          debugger.sendMessage(data);
                        }
                      });
  }

  private DevToolsWebSocket getWebSocket(ServletContext context)
  {
    // The attribute holds the one accepted socket, or null when no client is connected.
    return (DevToolsWebSocket) context.getAttribute(WEB_SOCKET_ATTR_NAME);
  }

  private DevToolsWebSocket getWebSocket(ServletContextHandler contextHandler)
  {
    return getWebSocket(contextHandler.getServletContext());
  }

////////////////////////////////////////////////////////////////
// DevToolsWebSocketServlet
////////////////////////////////////////////////////////////////

  public class DevToolsWebSocketServlet extends WebSocketServlet
  {

    @Override
    public void configure(WebSocketServletFactory factory)
    {
      // Each incoming connection gets its own listener.
      factory.setCreator((req, res) -> new DevToolsWebSocket());
    }
  }

////////////////////////////////////////////////////////////////
// DevToolsWebSocket
////////////////////////////////////////////////////////////////

  private class DevToolsWebSocket implements WebSocketListener
  {
    private ServletContext getContext() { return contextHandler.getServletContext(); }

    @Override
    public void onWebSocketConnect(Session session)
    {
      this.session = session;
      // If a client is already registered, the newcomer is closed and the first one keeps the
      // connection.
      if (getContext().getAttribute(WEB_SOCKET_ATTR_NAME) != null)
      {
        session.close();
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Another client is already connected from " +
                   session.getRemoteAddress() +
                   ". Connection refused.");
        }
      }
      else
      {
        getContext().setAttribute(WEB_SOCKET_ATTR_NAME, this);
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Client connected from " + session.getRemoteAddress());
        }
      }
    }

    @Override
    public void onWebSocketClose(int closeCode, String message)
    {
      DevToolsWebSocket mainSocket = getWebSocket(getContext());
      // Only the registered socket clears the attribute, so closing a refused second socket leaves
      // the active client in place.
      if (mainSocket == this)
      {
        getContext().removeAttribute(WEB_SOCKET_ATTR_NAME);
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Client disconnected: message " + message + ", closeCode " + closeCode);
        }
      }
    }

    public void sendMessage(String data) throws IOException
    {
      RemoteEndpoint remote = session.getRemote();
      // Sends the text synchronously on the client's endpoint.
      remote.sendString(data);
    }

    @Override
    public void onWebSocketText(String data)
    {
      // Text frames from the DevTools client are relayed to the engine.
      sendMessageToBrowser(data);
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len)
    {
      // NO-OP
    }

    @Override
    public void onWebSocketError(Throwable cause)
    {
      log.log(Level.SEVERE, "WebSocket error", cause);
    }

    /**
     * Set on connect; sendMessage relies on it being present.
     */
    private Session session;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private int port;
  private org.eclipse.jetty.server.Server server;
  private Debugger debugger;
  private ServletContextHandler contextHandler;

  /**
   * First port handed out; later servers count up from it.
   */
  private static final int START_PORT;

  static
  {
    // Read from the niagara.wb.debugPort system property with a default of 9222, inside a
    // privileged block.
    START_PORT = AccessController.<Integer>doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger("niagara.wb.debugPort", 9222));
  }

  /**
   * Weak keys let an entry disappear once its WebView is no longer referenced elsewhere.
   */
  private static Map<WebView, FxWebBrowserDebugServer> debuggerMap = new WeakHashMap<>();

  private static final Logger  log    = Logger.getLogger("webBrowser");
  /**
   * Servlet-context attribute naming the single connected socket.
   */
  private static final String  WEB_SOCKET_ATTR_NAME = "org.javafx.devtools.DevToolsWebSocket";
}
