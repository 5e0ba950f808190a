// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a named channel of a fox
// connection; requests and circuits sent on it reach the channel of the same name on the peer
// connection (see BFoxConnection.setPeer), no network is used.
package com.tridium.fox.sys;

import java.io.IOException;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxChannel
  extends BComponent
{
  public BFoxChannel(String channelName) { this.channelName = channelName; }

  public String getChannelName() { return channelName; }

  /** Handle a request from the peer. */
  public FoxResponse process(FoxRequest req) throws Throwable
  {
    throw new InvalidCommandException(req.command);
  }

  /** Handle a circuit the peer opened. */
  public void circuitOpened(FoxCircuit c) throws Throwable
  {
    throw new InvalidCommandException(c.command);
  }

  /** The connection this channel is on; null when it is on none. */
  public BFoxConnection getConnection()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BFoxConnection) return (BFoxConnection)c;
    return null;
  }

  /** The station side's connection this channel is on; null when it is on none or on a client's. */
  public BFoxServerConnection getServerConnection()
  {
    BFoxConnection c = getConnection();
    return c instanceof BFoxServerConnection ? (BFoxServerConnection)c : null;
  }

  protected static final javax.baja.log.Log log = javax.baja.log.Log.getLog("fox");

  /** Told when the session of the channel's connection closes (the cause, or null). */
  public void sessionClosed(Throwable cause) {}

  /** Checks a request before it is sent; throws to refuse it. */
  public void checkSendRequest(FoxRequest request) throws Exception {}

  /** Checks a circuit before it is opened; throws to refuse it. */
  public void checkOpenCircuit(String command, FoxMessage options) throws Exception {}

  /** The connection, when this station opened it. */
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)getConnection(); }

  public FoxRequest makeRequest(String command) { return new FoxRequest(channelName, command); }

  /** Send the request to the peer's channel; its response is not waited for. */
  public void sendAsync(FoxMessage msg) throws Exception
  {
    BFoxChannel peer = peerChannel();
    FoxRequest req = (FoxRequest)msg;
    checkSendRequest(req);
    Thread t = new Thread(() -> {
      try { peer.process(req); }
      catch (Throwable e) { e.printStackTrace(); }
    }, "fox:" + channelName);
    t.setDaemon(true);
    t.start();
  }

  /** Open a circuit for the command to the peer's channel, which gets the other end. */
  public FoxCircuit openCircuit(String command) throws Exception
  {
    BFoxChannel peer = peerChannel();
    checkOpenCircuit(command, null);
    FoxCircuit[] ends = FoxCircuit.make(command);
    Thread t = new Thread(() -> {
      try { peer.circuitOpened(ends[1]); }
      catch (Throwable e) { e.printStackTrace(); }
    }, "fox:" + channelName + ":" + command);
    t.setDaemon(true);
    t.start();
    return ends[0];
  }

  /** Send the request to the peer's channel and wait for its response. */
  public FoxResponse sendSync(FoxMessage msg) throws Exception
  {
    checkSendRequest((FoxRequest)msg);
    try { return peerChannel().process((FoxRequest)msg); }
    catch (Exception | Error e) { throw e; }
    catch (Throwable e) { throw new Exception(e); }
  }

  /** What the user of the session may do on the object; there is no sign-in here, so all. */
  public javax.baja.security.BPermissions getPermissionsFor(javax.baja.sys.BObject target)
  {
    return javax.baja.security.BPermissions.all;
  }

  /** The context of the session's user; none here. */
  public javax.baja.sys.Context getSessionContext() { return null; }

  public boolean isTraceOn() { return LOG.isLoggable(java.util.logging.Level.FINE); }
  public void trace(String msg) { LOG.fine(channelName + ": " + msg); }
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("fox");

  private BFoxChannel peerChannel() throws IOException
  {
    BFoxConnection conn = getConnection();
    BFoxConnection peer = conn == null ? null : conn.getPeer();
    if (peer == null) throw new IOException("fox connection not open");
    return peer.getChannels().get(channelName, getType());
  }

  private final String channelName;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannel.class);
}
