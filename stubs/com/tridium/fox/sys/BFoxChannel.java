// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a named channel of a fox
// connection; requests and circuits sent on it reach the channel of the same name on the other
// station's side of the session (over the connection's wire, a localhost socket).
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

  /** Whether values of the type are kept from stations of older protocol versions; the stand-in keeps none from them. */
  public static boolean isBlacklistedLegacyType(Type type) { return false; }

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

  /** Told when the session of the channel's connection opens (here: when the channel is made on an open connection). */
  public void sessionOpened() throws Exception {}

  /** Told when the session of the channel's connection closes (the cause, or null). */
  public void sessionClosed(Throwable cause) throws Exception {}

  /** Whether the channel's secrets travel encrypted with the session's shared key. */
  protected boolean useSharedKeyEncryption() { return false; }

  /** The algorithms the session's shared key is used with. */
  protected com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle encryptionAlgorithmBundle =
    com.tridium.nre.security.AesAlgorithmBundle.make(256, "2");

  /**
   * The context that encrypts the channel's secrets with the session's shared key. The stand-in fox
   * session agrees no shared key, so its key source is none: secrets cannot be sent.
   */
  public javax.baja.sys.Context makeEncodingContext(javax.baja.sys.Context base)
  {
    return javax.baja.security.PasswordEncodingContext.makeShared(base, null);
  }

  /** The context that encrypts (outgoing) or decrypts the channel's secrets. */
  public javax.baja.sys.Context getEncryptionContext(javax.baja.sys.Context base, boolean outgoing) { return makeEncryptionContext(base, outgoing); }

  protected javax.baja.sys.Context makeEncryptionContext(javax.baja.sys.Context base, boolean outgoing)
  {
    return outgoing ? makeEncodingContext(base) : makeDecodingContext(base);
  }

  /** The context that decrypts the channel's secrets (see makeEncodingContext). */
  public javax.baja.sys.Context makeDecodingContext(javax.baja.sys.Context base) { return makeEncodingContext(base); }

  /** Checks a request before it is sent; throws to refuse it. */
  public void checkSendRequest(FoxRequest request) throws Exception {}

  /** Checks a circuit before it is opened; throws to refuse it. */
  public void checkOpenCircuit(String command, FoxMessage options) throws Exception {}

  /** The connection, when this station opened it. */
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)getConnection(); }

  public FoxRequest makeRequest(String command) { return new FoxRequest(channelName, command); }

  /** Send the request to the other side's channel; its response is not waited for. */
  public void sendAsync(FoxMessage msg) throws Exception
  {
    com.tridium.fox.session.FoxWire w = wire();
    checkSendRequest((FoxRequest)msg);
    w.request((FoxRequest)msg, false);
  }

  /** Open a circuit for the command to the other side's channel, which gets the other end. */
  public FoxCircuit openCircuit(String command) throws Exception
  {
    com.tridium.fox.session.FoxWire w = wire();
    checkOpenCircuit(command, null);
    return w.openCircuit(channelName, command);
  }

  /** Send the request to the other side's channel and wait for its response. */
  public FoxResponse sendSync(FoxMessage msg) throws Exception
  {
    com.tridium.fox.session.FoxWire w = wire();
    checkSendRequest((FoxRequest)msg);
    return w.request((FoxRequest)msg, true);
  }

  /** The session of the channel's connection, or null when it has none. */
  public BFoxSession getFoxSession()
  {
    for (javax.baja.sys.BComplex p = getConnection(); p != null; p = p.getParent())
      if (p instanceof BFoxSession) return (BFoxSession)p;
    return null;
  }

  /** What the user of the session may do on the file; there is no sign-in here, so all. */
  public javax.baja.security.BPermissions getPermissionsFor(javax.baja.file.BIFile target)
  {
    return javax.baja.security.BPermissions.all;
  }

  /** What the user of the session may do on the object; there is no sign-in here, so all. */
  public javax.baja.security.BPermissions getPermissionsFor(javax.baja.sys.BObject target)
  {
    return javax.baja.security.BPermissions.all;
  }

  /**
   * The context of the session's user (the stand-in has no sign-in: a user of the other side's
   * station name), with the session's id as its facet foxSessionId; null off a session.
   */
  public javax.baja.sys.Context getSessionContext()
  {
    BFoxConnection c = getConnection();
    if (c == null) return null;
    String id = c.sessionId != null ? c.sessionId : "fox-" + Integer.toHexString(System.identityHashCode(c));
    com.tridium.fox.session.Fox.register(id, c.session());
    return new javax.baja.sys.BasicContext(c.getSessionUser(), javax.baja.sys.BFacets.make("foxSessionId", id));
  }

  public boolean isTraceOn() { return LOG.isLoggable(java.util.logging.Level.FINE); }
  public void trace(String msg) { LOG.fine(channelName + ": " + msg); }
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("fox");

  private com.tridium.fox.session.FoxWire wire() throws IOException
  {
    BFoxConnection conn = getConnection();
    com.tridium.fox.session.FoxWire w = conn == null ? null : conn.getWire();
    if (w == null || !w.isOpen()) throw new javax.baja.net.NotConnectedException("fox connection not open");
    return w;
  }

  /** A value as the text that travels in a message (a value document), and back. */
  public static String marshal(javax.baja.sys.BValue value, javax.baja.sys.Context cx) throws Exception
  {
    return javax.baja.io.ValueDocEncoder.marshal(value);
  }

  public static javax.baja.sys.BValue unmarshal(String text, javax.baja.sys.Context cx) throws Exception
  {
    return javax.baja.io.ValueDocDecoder.unmarshal(text, cx);
  }

  private final String channelName;

  /** The type of the channel's class (a channel class may declare no getType of its own). */
  public Type getType() { return Sys.getType(getClass()); }
  public static final Type TYPE = Sys.loadType(BFoxChannel.class);
}
