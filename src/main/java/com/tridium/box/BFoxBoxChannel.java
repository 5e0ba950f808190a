/*
 * Fox channel "box" that carries BOX traffic in both directions. As a client, sendBox(String)
 * sends data under key "d", waits for the reply, and returns the reply's "d"; as a server, process
 * sends the same command to the BFoxBoxAcceptor and returns its output under "d". Server events
 * flow back through FoxBoxEventHandler, which calls sendUnsolicited to send a session id "s" and a
 * frame "f" without waiting. On the receiving side, the request form of sendUnsolicited hands each
 * frame to a Consumer registered for that server session id. The listener map is guarded by
 * synchronizing on itself.
 */
package com.tridium.box;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxBoxChannel.
 *
 */
public final class BFoxBoxChannel
  extends com.tridium.fox.sys.BFoxChannel
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFoxBoxChannel.class);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final String channel  = "box";

  private static final String sendBox = "send";
  private static final String sendUnsolicited = "sendUnsolicited";

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFoxBoxChannel()
  {
    super("box");
  }

////////////////////////////////////////////////////////////////
// FoxChannel
////////////////////////////////////////////////////////////////

  public com.tridium.fox.session.FoxResponse process(com.tridium.fox.session.FoxRequest req)
    throws Throwable
  {
    if (req.command == sendBox)
      return sendBox(req);
    if (req.command == sendUnsolicited)
      return sendUnsolicited(req);
    // Any other command returns null.
    return null;
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public String sendBox(String data)
    throws Exception
  {
    com.tridium.fox.session.FoxRequest req = makeRequest(sendBox);
    req.add("d", data);

    if (isTraceOn())
    {
      trace("c:" + sendBox);
      req.dump();
    }

    // Blocks until the server's response arrives.
    com.tridium.fox.session.FoxResponse resp = sendSync(req);

    return resp.getString("d");
  }

  private com.tridium.fox.session.FoxResponse sendBox(com.tridium.fox.session.FoxRequest req)
    throws Exception
  {
    com.tridium.fox.session.FoxResponse resp = new com.tridium.fox.session.FoxResponse(req);
    String data = req.getString("d");


    com.tridium.fox.session.FoxSession session = getServerConnection().session();
    int port = session.getRemotePort();
    // The remote host and port reported by the Fox session are passed on to become the context
    // facets.
    String remoteAddr = session.getRemoteHost();
    boolean useFoxs = false;

    // The connection is encrypted if it came in on the FoxService's foxs port.
    BFoxService service = (BFoxService)
        Sys.getService(BFoxService.TYPE);
    // For example, with foxs enabled and bound to 4911, a socket whose local port is 4911 sets
    // useFoxs; a connection on the plain fox port, or a missing FoxService, leaves it false.
    if (service != null && service.getFoxsEnabled()
        && service.getFoxsPort().getBindingPort() == session.getSocket().getLocalPort())
      useFoxs = true;

    BBoxService acceptor = (BBoxService)
        Sys.getService(BBoxService.TYPE);
    // Every request on this channel passes the same eventHandler, so events for any of them return
    // over this channel's connection.
    String respData = acceptor.getFoxAcceptor().newMessage(data, remoteAddr, port,
      useFoxs, eventHandler, getSessionContext());

    resp.add("d", respData);

    if (isTraceOn())
    {
      trace("s:" + sendBox);
      resp.dump();
    }

    return resp;
  }


  public void sendUnsolicited(String serverSessionId, String boxFrame)
  {
    try
    {
      com.tridium.fox.session.FoxRequest req = makeRequest(sendUnsolicited);
      req.add("s", serverSessionId);
      req.add("f", boxFrame);
      
      if (isTraceOn())
      {
        trace("s:" + sendUnsolicited);
        req.dump();
      }

      // No reply is awaited; any failure is logged, not thrown.
      sendAsync(req);
    }
    catch(Exception e)
    {
      log.error("Error sending Fox Box Unsolicited messages", e);
    }
  }

  private com.tridium.fox.session.FoxResponse sendUnsolicited(com.tridium.fox.session.FoxRequest req)
    throws IOException
  {

    String serverSessionId = req.getString("s");
    String boxFrame = req.getString("f");

    Consumer<String> listener;
    synchronized(unsolicitedListeners)
    {
      // The listener is looked up under the lock but called outside it; a frame for an
      // unregistered session id is dropped, and an empty response is still returned.
      listener = unsolicitedListeners.get(serverSessionId);
    }
    if (listener != null)
    {
      listener.accept(boxFrame);
    }

    if (isTraceOn())
      trace("c:" + sendUnsolicited);

    return new com.tridium.fox.session.FoxResponse(req);
  }

  public void registerUnsolicitedListener(String serverSessionId, Consumer<String> listener)
  {
    synchronized(unsolicitedListeners)
    {
      // Holds one listener per session id; registering again replaces the earlier one.
      unsolicitedListeners.put(serverSessionId, listener);
    }
  }

  public void unregisterUnsolicitedListener(String serverSessionId)
  {
    synchronized(unsolicitedListeners)
    {
      unsolicitedListeners.remove(serverSessionId);
    }
  }

////////////////////////////////////////////////////////////////
// FoxBoxEventHandler
////////////////////////////////////////////////////////////////

  private final class FoxBoxEventHandler implements IBoxEventHandler
  {
    @Override
    public void writeBoxEvents(String serverSessionId,
        String boxFrame, Context cx)
    {
      BFoxBoxChannel.this.sendUnsolicited(serverSessionId, boxFrame);
    }

    @Override
    public boolean isClosed()
    {
      BFoxServerConnection conn = BFoxBoxChannel.this.getServerConnection();
      // Reports closed when there is no server connection or when it is no longer connected.
      return conn != null ? !conn.isConnected() : true;
    }
  }

  private FoxBoxEventHandler eventHandler = new FoxBoxEventHandler();
  private Map<String, Consumer<String>> unsolicitedListeners = new HashMap<>();
}
