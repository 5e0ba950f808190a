/*
 * Carries bytes both ways between tunnel connections and a serial port borrowed from the parent
 * BISerialShare, which also supplies the identifier and pushes changes through tunnelIdChanged.
 * startSerialTunnel gets the port with accessPort and starts two threads: ReadSerial copies port
 * input into a pipe, and WriteTunnel reads the pipe and writes to each tunnel connection, while
 * service() writes connection bytes straight to the port. stopSerialTunnel clears connected,
 * interrupts both threads, releases the port and closes the pipe. Each thread loops only while
 * connected is true and it is still the current driver, so a restart retires old threads while new
 * ones run.
 */
package com.tridium.tunnel;

import com.tridium.driver.util.DrByteArrayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.baja.log.Log;
import javax.baja.serial.BISerialPort;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * The tunnel component for Serial protocols.
 *
 */
public class BSerialTunnelShare
  extends BTunnel
  implements TunnelConst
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
   * Stays "none" until started() copies the parent's tunnel identifier.
   */
  public static final Property identifier = newProperty(1, "none", null);

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialTunnelShare.class);

////////////////////////////////////////////////////////////////
// Parent
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // Only a BISerialShare parent is accepted, which the cast in getSerialShare relies on.
    return parent instanceof BISerialShare;
  }

  private BISerialShare getSerialShare()
  {
    return (BISerialShare)getParent();
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    // the parent provides the identifier...
    setIdentifier(getSerialShare().getTunnelIdentifier());
    super.started();
  }

  public void stopped() throws Exception
  {
    // kick out any connections
    doDisconnectAll();

    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Parent notification
////////////////////////////////////////////////////////////////

  public void tunnelIdChanged(String id)
  {
    setIdentifier(id);

    // Restarting only a running tunnel makes the new threads carry the new name; the cached log
    // keeps the name it was built with.
    if ( connected )
    {
      stopSerialTunnel();
      startSerialTunnel();
    }
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public void service(BTunnelConnection cx) throws IOException
  {
    byte[] tunnelBuffer = new byte[1024];

    while ( cx.isConnected() )
    {
      // DRIVER bytes get sent to the SERIAL port...
      int bytesRead = cx.read(tunnelBuffer, 0, 1000);

      if (bytesRead > 0)
      {
        // Each trace line is tagged with direction and time, e.g. "to Serial:   12:00:01.250|"
        // followed by the bytes.
        log().trace(toDebugString("to Serial:   ", tunnelBuffer, bytesRead));

        // Stays null until startSerialTunnel first obtains the port's output stream.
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

////////////////////////////////////////////////////////////////
// BTunnel abstract
////////////////////////////////////////////////////////////////

  public void sessionClosed(BTunnelConnection cx)
  {
  }

////////////////////////////////////////////////////////////////
// Concurrent Connection Support
////////////////////////////////////////////////////////////////

  public boolean supportsConcurrentConnections()
  {
    return false;
  }

  protected void addConnection(BTunnelConnection session)
  {
    super.addConnection(session);
    // Borrows the shared port and starts the threads as soon as a connection is registered.
    startSerialTunnel();
  }

  protected void removeConnection(BTunnelConnection session)
  {
    super.removeConnection(session);
    // Removing the connection releases the shared port back to the parent.
    stopSerialTunnel();
  }

  //////////////////////////////////////////////////////////////////////////
  // logging
  //////////////////////////////////////////////////////////////////////////

  public Log log()
  {
    if ( log == null )
    {
      // Built lazily and cached, so later identifier changes do not rename it.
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
      // Returns true without borrowing the port, so no threads run while disabled.
      return true;
    }
    log().trace("start()::thread=" + Thread.currentThread().getName());

    try
    {
      log().trace("opening com port...");
      BISerialPort port;
      // Asks the parent for the shared port on this tunnel's behalf; a null answer becomes an
      // exception so it takes the common failure path.
      port = getSerialShare().accessPort(this);
      if ( port == null )
        throw new Exception("Unable to access comm port.");
      comPortOut = port.getOutputStream();
      comPortIn = port.getInputStream();
      pipedInput = new PipedInputStream();
      pipedOutput = new PipedOutputStream(pipedInput);
      bufferedPipeIn = new BufferedInputStream(pipedInput, 8 * 1000);
      // Set before the threads start, because both loops run only while connected is true.
      connected = true;
    }
    catch(Exception e)
    {
      log().trace("SerialTunnel exception: "+e);
      e.printStackTrace();
      connected = false;
      return false;
    }

    // A new ReadSerial wraps the pipedOutput created just above in its own buffered stream.
    rcvDriver = new ReadSerial();
    rcvThread = new Thread(rcvDriver, "tunPtoB." + getIdentifier());
    log().trace("SerialTunnel > starting ReadSerial");
    rcvThread.start();
    rcvThread.setPriority(5);

    tunSndDriver = new WriteTunnel();
    tunSndThread = new Thread(tunSndDriver, "tunBtoT." + getIdentifier());
    log().trace("WriteTunnel.start()");
    tunSndThread.start();
    tunSndThread.setPriority(5);

    return true;
  }

  public void stopSerialTunnel()
  {
    // Guarded by connected, so a second call, or a call after a failed start, returns at once.
    if(!connected)
      return;

    log().trace("stop()::thread=" + Thread.currentThread().getName());

    connected = false;

    if(rcvDriver != null)
    {
      rcvThread.interrupt();
    }

    if(tunSndDriver != null)
    {
      tunSndThread.interrupt();
    }

    // The port goes back to the parent after both threads are told to stop and before the pipe is
    // closed.
    getSerialShare().releaseAccess(this);

    try
    {
      // An exception from any of these closes skips the rest and leaves the fields set.
      bufferedPipeIn.close();
      pipedOutput.close();
      pipedInput.close();

      bufferedPipeIn = null;
      pipedInput = null;
      pipedOutput = null;
    }
    catch(Exception e)
    {
      log().error("SerialTunnel exception: "+e);
      e.printStackTrace();
    }

    // Clearing the driver references makes the identity checks in any old thread fail, so it
    // exits.
    rcvDriver = null;
    tunSndDriver = null;
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  private volatile boolean connected = false;
  private OutputStream comPortOut;
  private InputStream comPortIn;
  /**
   * Volatile so each worker sees at once when it has been replaced or cleared.
   */
  private volatile ReadSerial rcvDriver;
  private Thread rcvThread;
  private volatile WriteTunnel tunSndDriver;
  private Thread tunSndThread;
  private PipedInputStream pipedInput;
  private PipedOutputStream pipedOutput;
  private BufferedInputStream bufferedPipeIn;

////////////////////////////////////////////////////////////////
// Threads
////////////////////////////////////////////////////////////////

  class ReadSerial implements Runnable
  {
    public void run()
    {
      log().trace("ReadSerial.run()::thread=" + Thread.currentThread().getName());

      byte[] data = new byte[1024];

      // A thread left over from a restart fails the identity check and stops, even while connected
      // is true for its replacement.
      while(connected && rcvDriver == this)
      {
        int len;

        try
        {
          len = comPortIn.read(data);
        }
        catch(Exception e)
        {
          // Either a stop or a replacement makes a read failure the expected way out.
          if (!connected || rcvDriver != this)
          {
            log().trace("exiting " + Thread.currentThread().getName() + "...");
            break;
          }
          log().error("ReadSerial.run()::thread=" + Thread.currentThread().getName() +
                      " Exception:" + e);
          e.printStackTrace();
          connected = false;
          break;
        }

        try
        {
          if (len > 0)
          {
            log().trace(toDebugString("from Serial: ", data, len));

            if (connected)
            {
              bufferedPipeOut.write(data, 0, len);
            }
            // Flushing pushes each chunk into the pipe at once instead of waiting for 8000 bytes.
            bufferedPipeOut.flush();
          }
        }
        catch(Exception e)
        {
          log().error("ReadSerial.run()::thread=" + Thread.currentThread().getName() +
                      " Exception:" + e);
          e.printStackTrace();
        }
      }
      // Closing the writing side lets the matching WriteTunnel reach end of stream.
      try {  bufferedPipeOut.close(); } catch (Exception ex) {}
      log().trace(Thread.currentThread().getName() + " is stopped!");
    }
    /**
     * Initialized at construction, so it wraps the pipedOutput current when this driver was
     * created.
     */
    BufferedOutputStream bufferedPipeOut = new BufferedOutputStream(pipedOutput, 8 * 1000);
  }

  class WriteTunnel implements Runnable
  {
    /**
     * Captured at construction so this thread keeps reading and finally closes its own pipe even
     * after a restart replaces bufferedPipeIn.
     */
    BufferedInputStream sessionPipeIn = bufferedPipeIn;

    public void run()
    {
      byte[] data = new byte[1024];

      while (connected && tunSndDriver == this)
      {
        int len;
        try
        {
          len = sessionPipeIn.read(data);
        }
        catch(Exception ex)
        {
          if(!connected || tunSndDriver != this)
          {
            log().trace("closing SerialTunnel WriteTunnel...");
            break;
          }
          log().error("Exception in SerialTunnel WriteTunnel in.read():" + ex);
          connected = false;
          break;
        }

        try
        {
          // End of stream writes nothing; the loop then waits for connected or the identity check
          // to end it.
          if ( len != -1 )
          {
            log().trace(toDebugString("to tunnel:   ", data, len));

            BTunnelConnection[] connections = getTunnelConnectionsArray();
            for (int i = 0; i < connections.length; i++)
            {
              // Rechecked per connection so a stop halfway through stops the fan-out.
              if (connected)
                connections[i].write(data, 0, len);
            }
          }

        }
        catch(Exception e)
        {
          log().error("WriteTunnel.run()" +
                      "while::thread=" + Thread.currentThread().getName() + " Exception:" + e);
        }
      }

      try
      {
        sessionPipeIn.close();
      }
      catch(IOException e)
      {
      }
      log().trace(Thread.currentThread().getName() + " is stopped!");
    }
  }

  String toDebugString(String prefix, byte[] data, int len)
  {
    // Sized for the prefix and time stamp plus about three characters per byte, e.g. 10 bytes
    // gives 60.
    StringBuffer sb = new StringBuffer(30+len*3);
    sb.append(prefix).append(timeStamp());
    sb.append("|");

    sb.append(DrByteArrayUtil.toString(data, len));
    return sb.toString();
  }

  public static String timeStamp()
  {
    // Formats the current wall-clock time of day down to milliseconds using the facets below.
    return BAbsTime.make(System.currentTimeMillis()).toTimeString(showMilliSecs);
  }

  public static final BFacets showMilliSecs = BFacets.make("showSeconds", BBoolean.TRUE, "showMilliseconds", BBoolean.TRUE);

}
