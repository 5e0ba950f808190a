/*
 * Runs a test client that opens a TCP connection to a tunnel server and sends a hello frame
 * carrying user name, password and tunnel name. It then loops, reading one framed message at a
 * time until it sees disconnect, tunnel busy or an unrecognized type. The connect action is posted
 * on a fresh thread, so doConnect's blocking loop runs off the action thread, while sendData,
 * disconnect and the periodic ping share the output stream under writeMutex. When the server
 * answers ready, a 15 second ping ticket starts. Editing txData while connected sends it at once.
 */
package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public class BTestClient extends BComponent implements TunnelConst{ 
  public String getTunnelName() {  return getString(tunnelName); }
  public void setTunnelName(String v) {  setString(tunnelName, v, null); }
  /**
   * Name sent as the last string of the hello frame.
   */
  public static final Property tunnelName = newProperty(0, "test", null);
   
  public String getTunnelServer() {  return getString(tunnelServer); }
  public void setTunnelServer(String v) {  setString(tunnelServer, v, null); }
  /**
   * Resolved with InetAddress.getByName in doConnect; the port is the fixed 9973.
   */
  public static final Property tunnelServer = newProperty(0, "127.0.0.1", null);
  
  public String getTunnelUserName() {  return getString(tunnelUserName); }
  public void setTunnelUserName(String v) {  setString(tunnelUserName, v, null); }
  public static final Property tunnelUserName = newProperty(0, "admin", null);

  public String getTunnelPassword() {  return getString(tunnelPassword); }
  public void setTunnelPassword(String v) {  setString(tunnelPassword, v, null); }
  public static final Property tunnelPassword = newProperty(0, "", null);
  
  public BAbsTime getLastRead() {  return (BAbsTime)get(lastRead); }
  public void setLastRead(BAbsTime v) {  set(lastRead, v, null); }
  /**
   * Stamped after every message read, known or not; doPingConnections disconnects once it is more
   * than 60 seconds old.
   */
  public static final Property lastRead = newProperty(3, BAbsTime.DEFAULT, null);
  
  public BAbsTime getLastWrite() {  return (BAbsTime)get(lastWrite); }
  public void setLastWrite(BAbsTime v) {  set(lastWrite, v, null); }
  /**
   * Stamped by doSendData and sendPing; doPingConnections sends a ping once it is more than 15
   * seconds old.
   */
  public static final Property lastWrite = newProperty(3, BAbsTime.DEFAULT, null);
  
  public String getTxData() {  return getString(txData); }
  public void setTxData(String v) {  setString(txData, v, null); }
  /**
   * Text sent by doSendData; a newline is appended unless the text begins with "&".
   */
  public static final Property txData = newProperty(0, "do do do de da da da", null);
  
  public String getRxData() {  return getString(rxData); }
  public void setRxData(String v) {  setString(rxData, v, null); }
  /**
   * Holds the payload of the most recent MSG_DATA frame, decoded with the platform default
   * charset.
   */
  public static final Property rxData = newProperty(0, "", null);
  
  public void connect() {  invoke(connect, null, null); }
  public static final Action connect = newAction(16, null);
  
  public void sendData() {  invoke(sendData, null, null); }
  public static final Action sendData = newAction(16, null);
  
  public void disconnect() {  invoke(disconnect, null, null); }
  public static final Action disconnect = newAction(16, null);
    
  public void pingConnections() {  invoke(pingConnections, null, null); }
  /**
   * Fired every 15 seconds by the Clock ticket that startPing schedules.
   */
  public static final Action pingConnections = newAction(20, null);
    
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestClient.class);
  
/////////////////////////////////////////////////////////////////
// Component  methods
/////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context) {
    // Sends only once a connect has created the output stream, so edits before the first connect
    // just update the property.
    if ((property == txData) && (out != null)) {
      doSendData();
    }
  }

  public void doConnect() {
    System.out.println("doConnect(" + ")");
    try {
      boolean forceBreak = false;
    
      // start socket
      Socket s;
      // The null check and the assignment share writeMutex, so two concurrent connects cannot both
      // open a socket; the second returns while socket is set.
      synchronized (writeMutex) {
        if (socket != null) return;
        socket = s = new Socket(InetAddress.getByName(getTunnelServer()), 9973);
      }
      in  = new DataInputStream(s.getInputStream());
      // in and out are replaced on each connect; a connect while a session is open is ignored.
      out = new DataOutputStream(s.getOutputStream());

      // send hello with protocol version 1
      out.write(MAGIC);
      // Hello layout: magic, type byte, protocol version 1, then three strings, each as a 4-byte
      // big-endian length and its UTF-8 bytes; e.g. user "admin" becomes 00 00 00 05 followed by
      // five bytes.
      out.write(MSG_HELLO);
      out.write(1);
      String str = getTunnelUserName();
      byte[] bytes = str.getBytes("UTF-8");
      out.writeInt(bytes.length);
      out.write(bytes);
      str = getTunnelPassword();
      bytes = str.getBytes("UTF-8");
      out.writeInt(bytes.length);
      out.write(bytes);
      str =getTunnelName();
      System.out.println("requesting tunnel: " + str);
      bytes = str.getBytes("UTF-8");
      out.writeInt(bytes.length);
      out.write(bytes);
    
      // read responses until disconnect
      int msgType = 0;
      // Other replies, such as auth failure or unknown tunnel, only log and keep the loop reading.
      while ((msgType != MSG_DISCONNECT) && (msgType != MSG_TUNNEL_BUSY) && !forceBreak)
      {
        msgType = 0;
        // Blocks for the next message header; the returned type picks the case below, and a
        // MSG_DATA payload is read afterward from in.
        msgType = TunnelUtils.readMessage(in, "client");
        setLastRead(Clock.time());
        System.out.println("doConnect() 9");
        switch(msgType) {
          case MSG_READY :{
            System.out.println("MSG_READY");
            // startPing returns early if a ticket already exists, so repeated MSG_READY frames
            // never schedule twice.
            startPing();
          }
          break;
            
          case MSG_DISCONNECT:{
            System.out.println("MSG_DISCONNECT");
            stopPing();
          }
          break;
            
          case MSG_DATA: {
            System.out.println("MSG_DATA");
            // The payload length is a 4-byte big-endian int; readData rejects a negative value and
            // reads exactly that many bytes.
            int len = in.readInt();
            System.out.println("rec length=" + len);
            byte[] buf = readData(in, len);
            setRxData(new String (buf));
            System.out.println("***************");
            System.out.println(new String(buf));
          }
          break;

        
          case MSG_PING:{
            System.out.println("MSG_PING");
          }
          break;
         
          case MSG_HELLO:{
            System.out.println("MSG_HELLO");
          }
          break;
            
          case MSG_AUTH_FAIL:{
            System.out.println("MSG_AUTH_FAIL");
          }
          break;
            
          case MSG_UNKNOWN_TUNNEL:{
            System.out.println("MSG_UNKNOWN_TUNNEL");
          }
          break;
            
          case MSG_TUNNEL_BUSY: {
            System.out.println("MSG_TUNNEL_BUSY");
          }
          break;
           
          case MSG_UNSUPPORTED_PROTOCOL_VERSION: {
            System.out.println("MSG_UNSUPPORTED_PROTOCOL_VERSION");
          }
          break;
           
          case MSG_EXPECTING_HELLO: {
            System.out.println("MSG_EXPECTING_HELLO");
          }
          break;
          
          default: {// probably no message type is in buffer
            System.out.println("received message type illegal: " + msgType);
            // Reads only the bytes already available, at most 1024; the
            // bytes are only dumped for diagnosis.
            byte[] junkBytes = new byte[1024];
            try {
              if (in.available() > 0) {
                in.read(junkBytes);
                System.out.println("junkBytes:" + ByteArrayUtil.toHexString(junkBytes));
              }
            } catch (SocketException sx) {
                System.out.println("no msgType match 1: " + sx);
                // A SocketException leaves the switch with forceBreak already set, so the loop
                // ends without the dump.
                forceBreak = true;
                break;
            } catch (Exception e) {
              System.out.println("n0 msgTypeMatch 2:" + e);
              e.printStackTrace();
            }
            // Every path through the default case ends here or at the break above, so an
            // unrecognized type always ends the loop.
            forceBreak = true;
          }
            
        } // switch
        try {
          // Waits 500 ms between messages; an interrupt exits the loop and goes on to close the
          // socket.
          Thread.sleep(500);
        } catch (Exception e) {
          System.out.println("thread sleep exception:" + e);
          break;
        }
      } // while
    
  
          
      System.out.println("closing socket");
      // closeSocket clears the socket field, so a later connect passes its null check and opens a
      // fresh socket.
      closeSocket();
      stopPing();
      
    } catch (Exception x) {
      // A socket closed by disconnect ends the read loop here as a normal exit.
      if (socket == null || !socket.isClosed()) {
        System.out.println("doConnect exception:" + x);
        x.printStackTrace();
      }
      // Same cleanup as the normal exit, so an error also cancels the ping ticket and allows a
      // reconnect.
      closeSocket();
      stopPing();
    }
  }
  
  /**
   * Reads exactly len bytes in chunks of at most 8192, so a large declared length only grows
   * memory as data arrives; e.g. len 20000 takes reads of up to 8192, 8192 and 3616 bytes, and len
   * 0 returns an empty array at once. End of stream before len bytes throws EOFException.
   */
  private static byte[] readData(DataInputStream in, int len)
    throws IOException
  {
    if (len < 0) throw new IOException("Invalid data length: " + len);
    ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 8192));
    byte[] chunk = new byte[Math.min(len, 8192)];
    int remaining = len;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) throw new EOFException();
      data.write(chunk, 0, n);
      remaining -= n;
    }
    return data.toByteArray();
  }

  /**
   * Frame layout: magic, MSG_DATA, a 4-byte length, then the text's bytes in the platform default
   * charset; an IOException invokes the disconnect action.
   */
  public void doSendData() {
      System.out.println("doSendData()");
      try {
        synchronized (writeMutex) {
        
          out.write(MAGIC);
          out.write(MSG_DATA);
          String dataString = getTxData();
          // Example: "abc" is sent as "abc\n" with length 4, while "&x" goes out unchanged with
          // length 2.
          if (!dataString.startsWith("&")) {
            dataString = dataString + "\n";
          }
          byte[] data = dataString.getBytes();
          out.writeInt(data.length);
          out.write(data, 0, data.length);
          System.out.println("   length=" + data.length);
          System.out.println("   data  =" + data);
          
          // Stamping lastWrite here pushes the next ping back by 15 seconds.
          setLastWrite(Clock.time());
          out.flush();
        }
      } catch (IOException x) {
        
        disconnect();
    }
   
  }
  
  /**
   * Sends MSG_DISCONNECT, cancels pinging and closes the socket but leaves the field set;
   * doConnect's blocked read then fails, its catch finds the socket closed, stays quiet and calls
   * closeSocket to clear the field.
   */
  public void doDisconnect() {

    try {
      synchronized (writeMutex) {
        out.write(MAGIC);
        out.write(MSG_DISCONNECT);
       out.flush();
      }
    } catch (Exception x) {
      System.out.println(x);
      x.printStackTrace();
    }
    stopPing();
    Socket s = socket;
    if (s != null) {
      try { s.close(); } catch (IOException x) { System.out.println(x); }
    }

  }

  /**
   * The connect action runs on a new thread because doConnect blocks in its read loop for the
   * whole session; it returns null because no future tracks that thread, and other actions go
   * through the normal post.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action == connect) {
      new Thread(){
        public void run() {
          doConnect();
        }
      }.start();
      return null;
    }

    return super.post(action, arg, cx);
  }

//////////////////////////////////////////////////////////
// Protected Method
////////////////////////////////////////////////////////////////

  protected void startPing()
  {System.out.println("startPing()");
    synchronized (pingMutex) {
      if (pingTicket != null) return; 
      // Invokes pingConnections on this component every 15 seconds until stopPing cancels the
      // ticket.
      pingTicket = Clock.schedulePeriodically(this, BRelTime.make(15 * 1000L), pingConnections, null);
    }
  }
  
  protected void stopPing()
  {
    System.out.println("stopPing()");
    synchronized (pingMutex) {
      // Repeated calls, such as stopPing after a MSG_DISCONNECT and again at loop exit, return
      // here.
      if (pingTicket == null) return;
      pingTicket.cancel();
      pingTicket = null;
    }
  }

  private void closeSocket()
  {
    Socket s = socket;
    if (s == null) return;
    try { s.close(); } catch (IOException x) { System.out.println(x); }
    // Clearing the field after closing lets the next doConnect pass its null check.
    socket = null;
  }
  
  public void doPingConnections()
  {
    System.out.println("doPingConnections()");
    long now = System.currentTimeMillis();

    // Example: if the last read was 61 seconds ago, the client disconnects; if it was 10 seconds
    // ago but the last write was 20 seconds ago, it sends a ping.
    if (getLastRead().getMillis() + (60 * 1000L) < now) {
      System.out.println("Disconnecting idle connection ");
      disconnect();
    } else {
      if (getLastWrite().getMillis() + (15 * 1000L) < now) {
        sendPing();
      }
    }
  }
  
  /**
   * A ping frame is just magic plus MSG_PING with no payload; a write failure invokes disconnect.
   */
  void sendPing()
  {System.out.println("sendPing()");
    try
    {
      synchronized (writeMutex) {
        out.write(MAGIC);
        out.write(MSG_PING);
        setLastWrite(Clock.time());
        out.flush();
      }
    } catch (IOException x) {
      disconnect();
    }
  }
  
  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private Object    writeMutex = new Object();
  /**
   * Guards pingTicket so start and stop never race on scheduling or cancelling.
   */
  private final Object pingMutex = new Object();
  /**
   * Volatile because doDisconnect and the catch in doConnect read it on threads other than the one
   * that assigns it.
   */
  private volatile Socket socket;
  private Clock.Ticket pingTicket;
  /**
   * Replaced on each connect; only doConnect's loop thread reads from it.
   */
  DataInputStream in;
  DataOutputStream out;
  
}
