/*
 * Holds one server-side session over a tunnel socket as a child of its BTunnel, and also serves as
 * the Context and NiagaraSession for its user. read pulls framed messages from the socket through
 * readMsg into readBuffer until payload bytes are present, while write frames outgoing bytes as
 * MSG_DATA under writeMutex. The disconnect action sends MSG_DISCONNECT and then calls
 * hardDisconnect, which proceeds only once. It removes the session from the service and the
 * tunnel, closes the streams and socket, calls the tunnel's sessionClosed and removes the session
 * from SessionManager.
 */
package com.tridium.tunnel;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public class BTunnelConnection 
extends BComponent
implements Context, TunnelConst, NiagaraSession {
  
  public BAbsTime getEstablished() { return (BAbsTime)get(established); }
  public void setEstablished(BAbsTime v) { set(established, v, null); }
  /**
   * Shown by toString(Context), which caches it on first use.
   */
  public static final Property established = newProperty(3, BAbsTime.DEFAULT, null);
  
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }
  public static final Property userName = newProperty(3, "", null);

  public String getRemoteHost() { return getString(remoteHost); }
  public void setRemoteHost(String v) { setString(remoteHost, v, null); }
  public static final Property remoteHost = newProperty(3 , "", null);
  
  public int getProtocolVersion() { return getInt(protocolVersion); }
  public void setProtocolVersion(int v) { setInt(protocolVersion, v, null); }
  public static final Property protocolVersion = newProperty(3, 1, null);

  public BAbsTime getLastRead() { return (BAbsTime)get(lastRead); }
  public void setLastRead(BAbsTime v) { set(lastRead, v, null); }
  public static final Property lastRead = newProperty(3, BAbsTime.DEFAULT, null);
  
  public BAbsTime getLastWrite() { return (BAbsTime)get(lastWrite); }
  public void setLastWrite(BAbsTime v) { set(lastWrite, v, null); }
  public static final Property lastWrite = newProperty(3, BAbsTime.DEFAULT, null);
   
 
  public void disconnect() { invoke(disconnect, null, null); }
  public static final Action disconnect = newAction(0, null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelConnection.class);

  /**
   * Records only the creation time; user, streams, socket, tunnel and service stay null.
   */
  public BTunnelConnection() {
    creationTime =  System.currentTimeMillis();
  }

  BTunnelConnection(BUser user, DataInputStream in, DataOutputStream out, Socket socket, BTunnel tunnel, BTunnelService service)
  {
    this.user = user;
    this.in = in;
    this.out = out;
    this.socket = socket;
    this.tunnel = tunnel;
    this.service = service;
    this.creationTime = System.currentTimeMillis();
    // The session id comes from SessionManager, using this class and the value 25.
    this.id = SessionManager.generateSessionId(BTunnelConnection.class, 25);
  }

  /**
   * Returns -1 after disconnect, otherwise the count of buffered payload bytes; it never touches
   * the socket.
   */
  public int bytesAvailable()
    throws IOException
  {
    if (!connected) return -1;
    return readBuffer.available();
  }

  /**
   * Errors writing the farewell frame are ignored so that hardDisconnect still closes everything.
   */
  public void doDisconnect() {
    if (!connected) return;
    synchronized (writeMutex)
    {
      try {
        out.write(MAGIC);
        out.write(MSG_DISCONNECT);
        out.flush();
      }
      catch (Exception e) {
      }
    }
    hardDisconnect();
  }

  public Context getBase()
  {
    return null;
  }

  public BObject getFacet(String name)
  {
    return null;
  }

  public BFacets getFacets()
  {
    return BFacets.DEFAULT;
  }

  public BIcon getIcon()
  {
    return icon;
  }

  public String getLanguage()
  {
    // Language is taken from the user given at construction.
    return getUser().getLanguage();
  }

  public InputStream getInputStream()
  {
    // Each call wraps this connection in a new stream object.
    return new TunnelInputStream(this);
  }

  public OutputStream getOutputStream()
  {
    return new TunnelOutputStream(this);
  }

  public BTunnelService getService()
  {
    return this.service;
  }

  public BTunnel getTunnel() {
    return this.tunnel;
  }

  public BUser getUser()
  {
    return this.user;
  }

  public boolean isConnected() {
    return this.connected;
  }

  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BTunnel;
  }

  /**
   * Bounds rules match InputStream.read, and len 0 returns 0 even after disconnect. Each pass of
   * the loop consumes one message: a ping leaves the buffer empty and loops again, while a
   * disconnect clears connected and ends the loop, giving -1 once the buffer is empty.
   */
  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    if (buf == null) throw new NullPointerException();
    if ((off < 0) || (off > buf.length) || (len < 0) ||
      (off + len > buf.length) || (off + len < 0))
    {
      throw new IndexOutOfBoundsException();
    }if (len == 0) return 0;

    while ((connected) && (this.readBuffer.available() == 0)) {
      readMsg();
    }
    if (this.readBuffer.available() > 0) {
      int ret = this.readBuffer.read(buf, off, len);
      // Once drained, the buffer is reset so it starts fresh for the next message.
      if (this.readBuffer.available() == 0) readBuffer.reset();
      return ret;
    } 
    return -1;
  }

  public String toString(Context cx)
  {
    // Cached on first call, so later changes to established are not reflected.
    if (string == null) {
      string = getEstablished().toString();
    }
    return string;
  }

  public void write(byte[] buf, int off, int len)
    throws IOException
  {
    // Frame layout: magic, MSG_DATA, a 4-byte length, then the bytes; len 0 sends nothing, and
    // lastWrite is stamped after the flush.
    if (!connected) throw new IOException("Not connected.");

    if (buf == null) throw new NullPointerException();
    if ((off < 0) || (off > buf.length) || (len < 0) ||
      (off + len > buf.length) || (off + len < 0))
    {
      throw new IndexOutOfBoundsException();
    }if (len == 0) return;

    synchronized (writeMutex) {
      out.write(MAGIC);
      out.write(MSG_DATA);
      out.writeInt(len);
      out.write(buf, off, len);
      out.flush();
      setLastWrite(Clock.time());
    }
  }

/**
 * Ties cleanup to garbage collection as a fallback; the connected check makes it a no-op after an
 * earlier disconnect.
 */
protected void finalize()
    throws Throwable
{
    hardDisconnect();
    super.finalize();
}

protected Socket getSocket() {
    return this.socket;
}

  
protected void hardDisconnect()
{

    // connected is tested and cleared under the lock, so when the disconnect action, readMsg and
    // finalize race, only one caller runs the cleanup.
    synchronized (this) {
        if (!connected) return;
        this.connected = false;
    }
    // Each close ignores its own error so the rest still run, and the tunnel is notified only
    // after the socket is closed.
    service.removeConnection(this);
    try
    {
        this.in.close();
    }
    catch (Exception e) {
    }
    try {
        this.out.close();
    } catch (Exception e) {
    }
    try {
        this.socket.close();
    }  catch (Exception e) {
    }
    this.tunnel.removeConnection(this);
    this.tunnel.sessionClosed(this);
    invalidate();
}

/**
 * The ping frame has no payload; a failure is logged and invokes disconnect.
 */
void sendPing()
{
    try {
        synchronized (this.writeMutex) {
            this.out.write(MAGIC);
            this.out.write(TunnelConst.MSG_PING);
            setLastWrite(Clock.time());
            this.out.flush();
        }
    } catch (IOException x) {
        TunnelUtils.log.log(Level.SEVERE, toString() + " sending ping.", x);
        disconnect();
    }
}
/**
 * Reads one frame: four fixed bytes, with -1 at end of stream failing the check, then a type byte,
 * and for MSG_DATA a 4-byte length and that many bytes appended to readBuffer. Bad leading bytes
 * or an unknown type disconnects.
 */
private void readMsg()
{
    try
    {
        if ((in.read() != 127) || (this.in.read() != 113) ||
            (this.in.read() != 109) || (this.in.read() != 107)) {
            TunnelUtils.log.severe(toString() + " invalid magic.");
            disconnect();
            return;
            }

            int msgType = this.in.read();
            // Stamped for every frame past the fixed bytes, pings included.
            setLastRead(Clock.time());
            switch (msgType) {
                case TunnelConst.MSG_DATA: {
                    TunnelUtils.log.fine(toString() + " recv data.");
                    int len = this.in.readInt();
                    // A negative length throws, and the catch below disconnects.
                    if (len < 0) throw new IOException("Invalid data length: " + len);
                    this.readBuffer.readFrom(this.in, len);
                    break;
                }
                case TunnelConst.MSG_PING:
                    TunnelUtils.log.fine(toString() + " recv ping.");
                    break;

                case TunnelConst.MSG_DISCONNECT:
                    TunnelUtils.log.fine(toString() + " recv disconnect.");
                    disconnect();
                    break;

                default:
                    TunnelUtils.log.severe(toString() + " unexpected message: " + msgType);
                    disconnect();
            }
    } catch (Exception x) {
        // Errors after connected is cleared come from disconnect closing the socket under a
        // blocked read and are not logged.
        if (this.connected) {
            TunnelUtils.log.log(Level.SEVERE, toString(), x);
            disconnect();
        }
    }
}

/**
 * Returns a new empty map on each call.
 */
public Map<String, String> getSessionInfo() {
    return new HashMap<>();
}

public long getCreationTime() {
    return this.creationTime;
}

public String getId()   {
    return this.id;
}

public String getSuperId() {
    return this.superId;
}

public void setSuperId(String superId) {
    // Setting the id requires the MODIFY_SESSION_IDS permission only when a SecurityManager is
    // installed.
    NiagaraBasicPermission initPermission = new NiagaraBasicPermission("MODIFY_SESSION_IDS");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
        sm.checkPermission(initPermission);
    }
    this.superId = superId;
}

public void doSetAuthenticated(BUser user) {
}

public void invalidate() {
    invalidate(null);
}

/**
 * The cause is ignored; invalidation only removes this session from SessionManager.
 */
public void invalidate(LoginFailureCause cause) {
    SessionManager.removeSession(this);
}

public String getAuditTarget() {
    return tunnel.toPathString();
  }

  /**
   * Starts true; only hardDisconnect clears it.
   */
  private boolean connected = true;
  private DataInputStream in;
  private DataOutputStream out;
  /**
   * Holds received MSG_DATA payloads until read consumes them.
   */
  private ByteBuffer    readBuffer = new ByteBuffer();
  private BTunnelService        service;
  private Socket socket;
  private String        string;
  /**
   * Serializes write, sendPing and doDisconnect so each frame's header and payload stay together
   * on the socket.
   */
  private Object        writeMutex = new Object();
  
  private final long creationTime;
  private String id;
  private String superId;
  
  private BTunnel tunnel;
  private BUser user;
  private static final BIcon icon = BIcon.std("connection.png");
 
}
