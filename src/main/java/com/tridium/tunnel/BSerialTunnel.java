/*
 * Carries bytes both ways between tunnel connections and a serial port that this component opens
 * itself from its serialPortConfig helper. service() writes bytes read from a connection straight
 * to the port's output stream. A receive thread copies port input into a pipe, and a send thread
 * reads that pipe and writes each chunk to every tunnel connection. addConnection opens the port
 * and starts both threads through startSerialTunnel, while removeConnection, sessionClosed and
 * stopped lead to stopSerialTunnel or doDisconnectAll. The volatile connected flag is the stop
 * signal both threads poll, and the port, stream and pipe fields are shared between service(), the
 * threads and stop.
 */
package com.tridium.tunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.baja.log.Log;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * The tunnel component for Serial protocols.
 *
 */
public class BSerialTunnel
  extends BTunnel
  implements TunnelConst, BISerialHelperParent
{

////////////////////////////////////////////////////////////////
// Identifier
////////////////////////////////////////////////////////////////

  public String getIdentifier()
  {
    return getString(identifier);
  }

  public void setIdentifier(String v)
  {
    setString(identifier, v, null);
  }

  /**
   * Defaults to "none"; started() and changed() keep it equal to the configured port name, and it
   * names the log and both worker threads.
   */
  public static final Property identifier = newProperty(1, "none", null);

////////////////////////////////////////////////////////////////
// Serial Config
////////////////////////////////////////////////////////////////

  public BSerialHelper getSerialPortConfig()
  {
    return (BSerialHelper)get(serialPortConfig);
  }

  public void setSerialPortConfig(BSerialHelper v)
  {
    set(serialPortConfig, v, null);
  }

  /**
   * Holds the port settings; startSerialTunnel opens the actual port through this helper.
   */
  public static final Property serialPortConfig = newProperty(0, new BSerialHelper(), null);

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialTunnel.class);

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // Registers this tunnel as the helper's parent before the port name is read or the port is
    // opened.
    getSerialPortConfig().setSerialHelperParent(this);
    setIdentifier(getSerialPortConfig().getPortName());

    super.started();
  }

  public void stopped() throws Exception
  {
    // kick out any connections
    doDisconnectAll();

    super.stopped();
  }

  public void changed(Property property, Context context)
  {
    // Changes made while the component is being decoded are ignored, so loading a saved tunnel
    // does not rename it or reset its log.
    if(context != Context.decoding)
    {
      if(property == BSerialHelper.portName)
      {
        // Mirroring the port name into identifier re-enters changed() through the identifier
        // branch below.
        setIdentifier(getSerialPortConfig().getPortName());
      }
      else if(property == identifier)
      {
        String oldName = "none";
        if (log != null)
        {
          // Dropping the cached log makes log() rebuild it under the new name, e.g. identifier
          // "COM2" gives log "Tunnel_com2".
          Log.deleteLog(log.getLogName());
          log = null;
          log().trace("changed name from " + oldName);
        }
      }
    }
    super.changed(property, context);
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void service(BTunnelConnection cx) throws IOException
  {
    // The read below asks for at most 1000 bytes, so the 1024-byte buffer always has room.
    byte[] tunnelBuffer = new byte[1024];

    while ( cx.isConnected() )
    {
      // DRIVER bytes get sent to the SERIAL port...
      int bytesRead = cx.read(tunnelBuffer, 0, 1000);

      // A read of zero or less writes nothing and simply loops back to the connection check.
      if (bytesRead > 0)
      {

        // Marks the outbound direction so debugBytes starts a new ">" line when traffic turns
        // around.
        newDirection = IN_FROM_TUNNEL_OUT_TO_COMM;

        // temporary log messages...
        try
        {
          // A failure while formatting or writing the trace is swallowed so logging can never stop
          // forwarding.
          if (log().isTraceOn())
          {
            log().trace("snd:" + debugBytes(ByteArrayUtil.toHexString(tunnelBuffer, 0, bytesRead)));
          }
        } catch (RuntimeException e)
        {
          // do nothing...
        }

        // Null when the port was never opened, because the tunnel was disabled, no port was named
        // or the open failed, or after stop; disconnecting lets the loop test end the loop.
        if (comPortOut == null)
        {
          log().error("comPortOut is null");
          cx.disconnect();
          continue;
        }

        comPortOut.write(tunnelBuffer, 0, bytesRead);
      }
    }
  }

  /**
   * Shared by the service thread and the receive thread; debugBytes compares them to detect a
   * change of direction.
   */
  boolean newDirection = IN_FROM_TUNNEL_OUT_TO_COMM;
  boolean oldDirection = IN_FROM_TUNNEL_OUT_TO_COMM;

  private static boolean IN_FROM_TUNNEL_OUT_TO_COMM = false;
  private static boolean IN_FROM_COMM_OUT_TO_TUNNEL = true;

  /**
   * Starting with both fields false, an outbound chunk "0A0B" comes back unchanged; if the receive
   * thread then sets newDirection to true, its chunk comes back as "\n<" plus the hex and
   * oldDirection becomes true, so later inbound chunks get no prefix until the direction flips
   * again.
   */
  public String debugBytes(String bytes)
  {
    // temporary hack to trap data and send it to the log file;
    // there's got to be a better way of logging floods of data...
    StringBuffer sb = new StringBuffer();
    if(newDirection == oldDirection)
    {
      sb.append(bytes);
    }
    else if ( newDirection == IN_FROM_COMM_OUT_TO_TUNNEL )
    {
      sb.append("\n<" + bytes);
      oldDirection = newDirection;
    }
    else
    {
      sb.append("\n>" + bytes);
      oldDirection = newDirection;
    }
    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  public void sessionClosed(BTunnelConnection cx)
  {
    // Ending one session disconnects all connections, which in turn removes them and closes the
    // port.
    doDisconnectAll();
  }

////////////////////////////////////////////////////////////////
// Concurrent Connection Support
////////////////////////////////////////////////////////////////

  public boolean supportsConcurrentConnections()
  {
    return false;
  }

  /**
   * The port is opened and the threads started as soon as a connection is registered.
   */
  protected void addConnection(BTunnelConnection session)
  {
    super.addConnection(session);
    startSerialTunnel();
  }

  /**
   * Removing the connection closes the port and lets the threads end.
   */
  protected void removeConnection(BTunnelConnection session)
  {
    super.removeConnection(session);
    stopSerialTunnel();
  }

  public final void reopenPort()
  {
  }

  public Log log()
  {
    if ( log == null )
    {
      // Built lazily and cached, so the name reflects the identifier at first use; changed()
      // clears it on rename.
      log = Log.getLog("Tunnel_" + getIdentifier().toLowerCase());
    }
    return log;
  }

  private Log log = null;

////////////////////////////////////////////////////////////////
// helper methods
////////////////////////////////////////////////////////////////

  public boolean startSerialTunnel()
  {
    if (!getEnabled())
    {
      // Returns true without opening anything; service() then finds comPortOut null and
      // disconnects the session.
      return true;
    }

    // no port configured yet
    if ("none".equalsIgnoreCase(getSerialPortConfig().getPortName())) return true;

    log().trace("start()::thread=" + Thread.currentThread().getName());

    try
    {
      log().trace("opening com port...");
      comm = getSerialPortConfig().open("SerialTunnel");
      // enable receive timeout of Platform minimum for thread synchronization at stop...
      BISerialService platSvc = ((BISerialService)Sys.getService(BISerialService.TYPE));
      // The timeout makes blocked port reads return periodically, so the receive thread can notice
      // connected turning false after stop.
      comm.enableReceiveTimeout(platSvc.getMinTimeout()) ;
      comPortIn = comm.getInputStream();
      comPortOut = comm.getOutputStream();

      // The receive thread writes into pipedOutput through its own buffer, and the send thread
      // reads the same bytes back through bufferedPipeIn.
      pipedInput = new PipedInputStream();
      pipedOutput = new PipedOutputStream(pipedInput);
      bufferedPipeIn = new BufferedInputStream(pipedInput, 8 * 1000);
      // Set before the threads start, because each thread loop runs only while connected is true.
      connected = true;
    }
    catch(Exception e)
    {
      log().trace("SerialTunnel exception: "+e);
      e.printStackTrace();
      connected = false;
      // A partly opened port is closed and the streams cleared so service() sees no output stream.
      if (comm != null) { try { comm.close(); } catch (Exception ce) {} comm = null; }
      comPortIn = null;
      comPortOut = null;
      return false;
    }

    // Constructed only after pipedOutput exists, because the driver's field initializer wraps that
    // pipe.
    rcvDriver = new ReadDataFromComPortDriver();
    rcvThread = new Thread(rcvDriver, "tunPtoB" + getIdentifier());
    log().trace("SerialTunnel > starting ReadDataFromComPortDriver");
    rcvThread.start();
    // Priority 5 is the normal Java thread priority.
    rcvThread.setPriority(5);

    tunSndDriver = new SendDataToTunnelDriver();
    tunSndThread = new Thread(tunSndDriver, "tunBtoT" + getIdentifier());
    log().trace("SendDataToTunnelDriver.start()");
    tunSndThread.start();
    tunSndThread.setPriority(5);

    return true;
  }

  public void stopSerialTunnel()
  {
    // comm is null when the port was never opened or stop already ran, so repeated calls do
    // nothing.
    if(comm == null)
      return;

    log().trace("stop()::thread=" + Thread.currentThread().getName());

    // Cleared first so both threads stop looping and treat exceptions from the closes below as a
    // normal exit.
    connected = false;

    if(rcvDriver != null)
    {
      // An interrupt makes a pipe read waiting for data throw, which wakes the send thread.
      rcvThread.interrupt();
    }

    if(tunSndDriver != null)
    {
      tunSndThread.interrupt();
    }

    try
    {
      // If the port close throws, the fields keep their old values.
      closeQuietly(bufferedPipeIn);
      // Each stream is closed separately, so a failure on one is logged and the rest are still
      // closed.
      closeQuietly(pipedOutput);
      closeQuietly(pipedInput);
      closeQuietly(comPortIn);
      closeQuietly(comPortOut);

      comm.close();
      bufferedPipeIn = null;
      pipedInput = null;
      pipedOutput = null;
      comPortIn = null;
      comPortOut = null;
      comm = null;
    }
    catch(Exception e)
    {
      log().error("SerialTunnel exception: "+e);
      e.printStackTrace();
    }

    rcvDriver = null;
    tunSndDriver = null;
  }

  private void closeQuietly(Closeable c)
  {
    try { if (c != null) c.close(); }
    catch (Exception e) { log().error("SerialTunnel exception: " + e); }
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private volatile boolean connected = false;
  /**
   * comm and its two streams are set only between a successful startSerialTunnel and the matching
   * stopSerialTunnel.
   */
  private BISerialPort comm;
  private InputStream comPortIn;
  private OutputStream comPortOut;
  private ReadDataFromComPortDriver rcvDriver;
  private Thread rcvThread;
  private SendDataToTunnelDriver tunSndDriver;
  private Thread tunSndThread;
  private PipedInputStream pipedInput;
  private PipedOutputStream pipedOutput;
  private BufferedInputStream bufferedPipeIn;

////////////////////////////////////////////////////////////////
// Threads
////////////////////////////////////////////////////////////////

  class ReadDataFromComPortDriver implements Runnable
  {
    public void run()
    {
      log().trace("ReadDataFromComPortDriver.run()::thread=" + Thread.currentThread().getName());

      byte[] data = new byte[1024];

      while(connected)
      {
        int len;

        try
        {
          // will timeout if "Receive Timeout" property is enabled
          len = comPortIn.read(data);
        }
        catch(Exception e)
        {
          // After stop, a read failure from the closed port is the expected way out.
          if (!connected)
          {
            log().trace("exiting " + Thread.currentThread().getName() + "...");
            break;
          }
          log().error("ReadDataFromComPortDriver.run()::thread=" + Thread.currentThread().getName()
                       +" Exception:" + e);
          e.printStackTrace();
          // Clearing connected also ends the send thread at its next loop check.
          connected = false;
          break;
        }

        try
        {
          // always true if "Receive Timeout" property is disabled
          if (len > 0)
          {
            // pass to lower levels
            log().trace(Thread.currentThread().getName() + " comm input: " + String.valueOf(len) + " bytes");

            newDirection = IN_FROM_COMM_OUT_TO_TUNNEL;

            // temporary log messages...
            try
            {
              if((len > 0) && (log().isTraceOn()))
              {
                log().trace("rcv:" + debugBytes(ByteArrayUtil.toHexString(data, 0, len)));
              }
            }
            catch(RuntimeException re)
            {
              // do nothing
            }

            if (connected)
            {
              bufferedPipeOut.write(data, 0, len);
            }
            // Flushing pushes each chunk into the pipe at once, so the send thread sees it without
            // waiting for 8000 bytes to collect.
            bufferedPipeOut.flush();
          }
        }
        catch(Exception e)
        {
          log().error("ReadDataFromComPortDriver.run()::thread=" + Thread.currentThread().getName() + " Exception:" + e);
          e.printStackTrace();
        }
      }
      // Closing the writing side lets the pipe reader reach end of stream.
      try {  bufferedPipeOut.close(); pipedOutput.close(); } catch (Exception ex) {}
      log().trace(Thread.currentThread().getName() + " is stopped!");
    }
    /**
     * Initialized when the driver is constructed, wrapping whichever pipedOutput is current at
     * that moment.
     */
    BufferedOutputStream bufferedPipeOut = new BufferedOutputStream(pipedOutput, 8 * 1000);
  }

  class SendDataToTunnelDriver implements Runnable
  {
    public void run()
    {
      byte[] data = new byte[1024];

      while (connected)
      {
        int len;
        try
        {
          // Blocks until pipe data arrives, the pipe closes or the thread is interrupted by stop.
          len = bufferedPipeIn.read(data);
        }
        catch(Exception ex)
        {
          if(!connected)
          {
            log().trace("closing SerialTunnel SendDataToTunnelDriver...");
            break;
          }
          log().error("Exception in SerialTunnel SendDataToTunnelDriver in.read():" + ex);
          connected = false;
          break;
        }

        try
        {
          // End of stream writes nothing; the loop then ends only when connected is false.
          if(len != -1)
          {
            // Taken fresh for each chunk, so connections added or removed meanwhile are respected.
            BTunnelConnection[] connections = getTunnelConnectionsArray();
            for (int i = 0; i < connections.length; i++)
            {
              // Rechecked per connection so a stop halfway through the loop stops the fan-out.
              if (connected)
                connections[i].write(data, 0, len);
            }
          }

        }
        catch(Exception e)
        {
          log().error("SendDataToTunnelDriver.run()" + "while::thread=" + Thread.currentThread().getName() + " Exception:" + e);
        }
      }

      try
      {
        // Checked for null because stopSerialTunnel may already have cleared these fields.
        if (bufferedPipeIn != null) bufferedPipeIn.close();
        if (pipedInput != null) pipedInput.close();
      }
      catch(IOException e)
      {
      }
      log().trace(Thread.currentThread().getName() + " is stopped!");
    }
  }

}
