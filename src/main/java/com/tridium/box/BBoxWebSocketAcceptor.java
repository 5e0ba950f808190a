/*
 * Accepts BOX protocol requests over WebSocket connections, as a service that lives under
 * BBoxService. Each connection gets a BoxWebSocket: onConnect finds the box service, builds an
 * accept context and registers for HTTP session destruction. onMessage runs each text message
 * through service.handleRequest as the session's authenticated subject and sends back the reply.
 * WebSocketBoxEventHandler pushes server event frames over the same socket while it is open. The
 * webSockets list, locked on its own monitor, is shared by the connection callbacks, by stopped(),
 * which closes every listed socket, and by spy().
 */
package com.tridium.box;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.Subject;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

/**
 *  BoxWebSocketAcceptor handles the requests coming in on a WebSocket
 *  connection to the HTTP port (defined by <code>WebServer</code>).
 *
 */
public final class BBoxWebSocketAcceptor
    extends BAbstractService
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBoxWebSocketAcceptor.class);

////////////////////////////////////////////////////////////////
// BAbstractService Override
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    // Advertises only its own type as the service type.
    return new Type[]{ getType() };
  }

  public void serviceStarted() throws Exception
  {
  }

  public void serviceStopped() throws Exception
  {
  }

  /**
   * onConnect reaches this acceptor through service.getWebSocketAcceptor(), so it is only accepted
   * as a child of BBoxService.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BBoxService;
  }

  public void stopped() throws Exception
  {
    // Snapshot and clear under the lock, then close outside it, so socket closes and any onClose
    // callbacks they trigger, which also lock webSockets, do not run while the lock is held.
    WebSocketInfo[] list;
    synchronized(webSockets)
    {
      // The array from trim() is iterated after clear(), so it serves as the snapshot of the
      // sockets open at stop time.
      list = webSockets.trim();
      webSockets.clear();
    }
    for(WebSocketInfo x: list)
      x.socket.close();
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public boolean isNavChild()
  {
    // Keeps the acceptor out of the nav tree.
    return false;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Web Socket Info
////////////////////////////////////////////////////////////////

  /**
   * WebSocketInfo provides information about a connected socket.
   */
  private static final class WebSocketInfo
  {
    private WebSocketInfo(BoxWebSocket socket, boolean isEncrypted)
    {
      this.socket = socket;
      this.isEncrypted = isEncrypted;
    }

    /**
     * acceptTime is stamped at construction, while openTime and lastMessageTime stay NULL until
     * set, which spy shows as " - ".
     */
    private final BAbsTime acceptTime = BAbsTime.now();
    private BAbsTime openTime = BAbsTime.NULL;
    private BAbsTime lastMessageTime = BAbsTime.NULL;
    private final BoxWebSocket socket;
    private final boolean isEncrypted;

  }

////////////////////////////////////////////////////////////////
// Box Web Socket
////////////////////////////////////////////////////////////////

  @WebSocket
  public static final class BoxWebSocket implements BoxWsHttpSessionListener.IHttpSessionDestroyListener
  {
    /**
     * The HttpSession that performed the upgrade is kept for session keep-alive, subject lookup
     * and destroy matching; it may be null, which onHttpSessionDestroyed checks.
     */
    public BoxWebSocket(HttpSession httpSession)
    {
      this.httpSession = httpSession;
    }

    @OnWebSocketConnect
    public void onConnect(Session session)
    {
      BBoxService.log.fine(String.format("onConnect"));
      this.session = session;
      service = (BBoxService)Sys.getService(BBoxService.TYPE);
      // Points at the acceptor's own list, so this connection registers where stopped() and spy()
      // read.
      webSockets = service.getWebSocketAcceptor().webSockets;

      InetAddress inetAddr = session.getRemoteAddress().getAddress();
      remoteAddr = Objects.toString( inetAddr != null ? inetAddr.getHostAddress() : "", "");
      String host = (session.isSecure() ? "wss://" : "ws://") + remoteAddr;

      BFacets facets = BFacets.make("remoteHost", BString.make(host),
         "remotePort", BInteger.make(-1));

      ServletUpgradeRequest req = (ServletUpgradeRequest)session.getUpgradeRequest();
      req.getHttpServletRequest();

      // Reads the Niagara context set on the upgrade request; cx is used for log messages, while
      // acceptCx adds the remote host facets for listener notifications and each BoxOp.
      cx = (Context)req.getHttpServletRequest().getAttribute("niagara.context");
      acceptCx = new BasicContext(cx, facets);

      if (service.hasListeners())
      {
        service.notifyListeners(acceptCx, BBoxRecordType.status, "Accepted Web Socket");
      }

      // Created before the entry is added to webSockets; openTime is stamped only after
      // registration.
      info = new WebSocketInfo(this, session.isSecure());
      eventHandler = new WebSocketBoxEventHandler(this);

      synchronized(webSockets)
      {
        webSockets.add(info);
      }

      info.openTime = BAbsTime.now();


      if (service.hasListeners())
        service.notifyListeners(acceptCx, BBoxRecordType.status, "Opened Web Socket");

      // Add the HttpSession to the destroy listener so the WebSocket can be closed on session destroyed.
      BoxWsHttpSessionListener.addDestroyListener(this);
    }

    @OnWebSocketClose
    public void onClose(Session session, int closeCode, String closeReason)
    {
      // When the WebSocket closes, then remove the session-destroy listener associated with it.
      BoxWsHttpSessionListener.removeDestroyListener(this);

      // Any code other than 1000, 1001 or 1005, such as 1006, counts as an error: listeners get an
      // extra error record and a severe log entry is written.
      boolean isCloseError;
      synchronized(webSockets)
      {
        // Removal and the close-code check run under the same lock that guards the list.
        webSockets.remove(info);
        // 1000 normal, 1005 no status code, 1001 going away
        isCloseError = (closeCode != 1000) &&
            (closeCode != 1005) && (1001 != closeCode);
      }

      String errorMsg = isCloseError ? "BOX WebSocket Closed due to error: " + closeReason : "";

      if (service.hasListeners())
      {
        service.notifyListeners(acceptCx, BBoxRecordType.status, "Closed Web Socket");
        if (isCloseError)
          service.notifyListeners(acceptCx, BBoxRecordType.error, errorMsg);
      }

      if (isCloseError)
        BBoxService.log.severe(BBoxService.makeLogMsg(errorMsg, cx));
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String message)
    {
      // Stamped before processing, so spy shows the arrival even when handling fails.
      info.lastMessageTime = BAbsTime.now();

      // Update the original JettySession's "valid" time.
      if (httpSession instanceof org.eclipse.jetty.server.session.Session)
      {
        org.eclipse.jetty.server.session.Session jettySession =
            (org.eclipse.jetty.server.session.Session) httpSession;
        jettySession.getSessionHandler().access(jettySession, session.isSecure());
      }

      try
      {
        StringWriter writer = new StringWriter();
        // A fresh BoxOp per message carries the accept context, secure flag and remote address;
        // the event handler is attached so request handling can push later events through this
        // socket.
        BoxOp op = new BoxOp(acceptCx, session.isSecure(), remoteAddr);
        op.put("boxEventHandler", eventHandler);

        try {
          // Inside a privileged block, resolves the NiagaraSession from the HttpSession, fetches
          // the authenticated Subject by its super id and runs handleRequest as that subject,
          // writing the reply into writer.
          AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
          {
            NiagaraSession nSession = WebSessionUtil.getSession(httpSession);
            Subject subject = SessionManager.getAuthenticatedSubjectFromSession(nSession.getSuperId());
            Subject.doAs(subject, (PrivilegedExceptionAction<Object>)() ->
            {
              service.handleRequest(new StringReader(message), writer, op);
              return null;
            });
            return null;
          });
        }
        catch (PrivilegedActionException e)
        {
          // Unwraps the checked exception so the outer catch reports the real cause.
          throw e.getException();
        }

        writer.flush();
        // send throws IOException when there is no session, which lands in the catch below.
        send(writer.toString());
      }
      catch (Exception e)
      {
        // report service error
        if (service.hasListeners())
        {
          // The stack trace goes to listeners only when some exist; the severe log entry is always
          // written, and the socket stays open after a failed message.
          StringWriter strWriter = new StringWriter();
          e.printStackTrace(new PrintWriter(strWriter));
          service.notifyListeners(acceptCx, BBoxRecordType.error, strWriter.toString());
        }
        // report message error
        BBoxService.log.log(Level.SEVERE
          , BBoxService.makeLogMsg("Processing Web Socket Message", cx), e);
      }
    }

    @OnWebSocketError
    public void onError(Session session, Throwable cause)
    {
      // When the WebSocket errors then remove the session-destroy listener associated with it.
      BoxWsHttpSessionListener.removeDestroyListener(this);

      // Unregisters from session-destroy events, as onClose does, then reports and logs the cause.
      if (service.hasListeners())
      {
        StringWriter strWriter = new StringWriter();
        cause.printStackTrace(new PrintWriter(strWriter));
        service.notifyListeners(acceptCx, BBoxRecordType.error, strWriter.toString());
      }
      BBoxService.log.log(Level.SEVERE, BBoxService.makeLogMsg("BOX Web Socket Error", cx), cause);
    }

    /**
     *  Session listener that notifies of {@link IHttpSessionDestroyListener#onHttpSessionDestroyed}
     *  an {@code HttpSession} has become invalidated.
     */
    @Override
    public void onHttpSessionDestroyed(HttpSession destroyedSession)
    {
      // If the destroyed session is the same as the original HttpSession,
      // then remove ourself from the HttpSession-valid listener, then close the WebSocket.
      if (isOpen() && httpSession != null && destroyedSession.getId().equals(httpSession.getId()))
      {
        // Unregisters before closing; the resulting onClose calls removeDestroyListener again.
        BoxWsHttpSessionListener.removeDestroyListener(this);
        close();
      }
    }

    private boolean isOpen()
    {
      // False until onConnect has assigned the session, and after the session closes.
      return session != null && session.isOpen();
    }

    private void send(String message) throws IOException
    {
      // Queues the text asynchronously and returns without waiting for delivery.
      if (session != null)
        session.getRemote().sendStringByFuture(message);
      else
        throw new IOException("Invalid Box Web Socket!");
    }

    private void close()
    {
      if (session != null)
        session.close();
    }

    private URI getRequestURI()
    {
      // onConnect assigns session before the info is listed, so spy's calls on listed entries find
      // it set.
      if (session == null)
        throw new IllegalStateException();
      
      return session.getUpgradeRequest().getRequestURI();
    }

    private BBoxService service;
    private Array<WebSocketInfo> webSockets;
    private WebSocketInfo info;
    private WebSocketBoxEventHandler eventHandler;
    private Session session;
    private Context cx;
    private Context acceptCx;
    private String remoteAddr;
    private HttpSession httpSession;
  }

////////////////////////////////////////////////////////////////
// WebSocket Box Event Handler
////////////////////////////////////////////////////////////////

  /**
   * WebSocketBoxEventHandler handles sending event from shared server session
   * over a WebSocket connection.
   */
  private static final class WebSocketBoxEventHandler implements IBoxEventHandler
  {
    private WebSocketBoxEventHandler(BoxWebSocket socket)
    {
      this.socket = socket;
    }

    @Override
    public void writeBoxEvents(String serverSessionId, String boxFrame, Context cx)
    {
      // Frames for a closed socket are dropped; send failures are printed to standard output, not
      // rethrown.
      if (socket.isOpen())
      {
        try
        {
          socket.send(boxFrame);
        }
        catch(Exception e)
        {
          System.out.println("Error encoding BOX events...");e.printStackTrace();
        }
      }
    }

    @Override
    public boolean isClosed()
    {
      // Reports closed once the underlying session is no longer open, or was never set.
      return !socket.isOpen();
    }

    private BoxWebSocket socket;
  }

//////////////////////////////////////////////////////////////////////
// Debugging
//////////////////////////////////////////////////////////////////////

  /**
   * Spy.
   */
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    WebSocketInfo[] infos;

    // Copy under the lock, then render outside it, so slow output does not block connects and
    // closes.
    synchronized(webSockets)
    {
      infos = webSockets.trim();
    }

    out.startTable(true);

    out.trTitle("Open Connections (" + infos.length + ")", 5);
    out.w("<tr>");
    out.th("URI").th("Encrypted").th("Accept").th("Open").th("Last Message");
    out.w("</tr>\n");
    // Times are shown without time zone but with seconds and milliseconds.
    BFacets dateTimeFacets = BFacets.make(new String[]{"showTimeZone", "showSeconds", "showMilliseconds"}
        , new BIDataValue[]{BBoolean.FALSE, BBoolean.TRUE, BBoolean.TRUE});

    for(int i=0; i<infos.length; ++i)
    {
      WebSocketInfo info = infos[i];
      // One row per connection: request URI, encryption flag, and accept, open and last-message
      // times.
      out.tr(info.socket.getRequestURI()
          , info.isEncrypted ? "Yes" : "No "
          , info.acceptTime.toString(dateTimeFacets)
          , info.openTime.isNull() ? " - " : info.openTime.toString(dateTimeFacets)
          , info.lastMessageTime.isNull() ? " - " : info.lastMessageTime.toString(dateTimeFacets)
          );
    }

    out.endTable();

    // Base service spy output follows the connection table.
    super.spy(out);
  }

  /** WebSocket Infos (access protected by webSockets) **/
  private final Array<WebSocketInfo> webSockets = new Array<>(WebSocketInfo.class);

  /** Icon **/
  private static final BIcon icon = BIcon.std("braces.png");
}
