/*
 * Moves link messages between the driver's communication object and the platform IPC service.
 * start looks the service up, initializes it, wraps its reads in a buffered input stream and
 * launches a receiver thread; that thread repeatedly fills pooled link messages from the stream
 * and hands each complete one to the comm object. Outgoing messages are written straight to the
 * service. A volatile done flag shared by callers and the receiver thread gates both directions:
 * stop sets it, and so does any receive error. sendMessage does nothing useful until start has
 * run, because done begins true.
 */
package com.tridium.ace.comm;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.ndriver.comm.ILinkLayer;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NLinkMessageFactory;
import com.tridium.ndriver.datatypes.BCommConfig;
import com.tridium.platAceIpc.BAceIpcPlatformService;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;

/**
 * AceIpcLinkLayer performs the link layer functions for ace messages,
 * reading and writing them through the platform's BAceIpcPlatformService.
 *
 **/

public class AceIpcLinkLayer implements ILinkLayer
{
  public AceIpcLinkLayer(NComm comm, BAceIpcCommConfig comCfg)
  {
    this.comm = comm;
    this.comCfg = comCfg;
    lnkFac = comCfg.getLinkMessageFactory();
  }

//////////////////////////////////////////////////////////////////////////
// lifecycle
//////////////////////////////////////////////////////////////////////////

  public void start()
    throws Exception
  {
    log().fine("start AceIpcLinkLayer");
    // The service is looked up on every start, so a restart picks up the current service instance.
    this.service = (BAceIpcPlatformService)Sys.getService(BAceIpcPlatformService.TYPE);
    service.init();
    in      = new FileAccessStream( service);
    // Cleared before the thread starts so that the listener loop's first check lets it run.
    done = false;
    receive = new Listener();
    rcvThread = new Thread(receive,comCfg.getResourcePrefix() + ".LinkServer");
    rcvThread.start();
  }

  public void stop()
  {
    log().fine("stop AceIpcLinkLayer");
    // Set before the stream is touched so that an exception this causes in the listener is treated
    // as shutdown and is neither logged nor counted.
    done = true;
    if (rcvThread != null)
    {
      try
      {
        if ( in != null ) { in.close(); in = null; }
      }
      catch (Exception e)
      {
        log().severe("Unable to close in stream:" + e);
      }
      // Interrupting the thread gives a receiver blocked in the service read a chance to return,
      // so that it sees done and exits.
      rcvThread.interrupt();
    }
  }

//////////////////////////////////////////////////////////////////////////
// ILinkLayer interface
//////////////////////////////////////////////////////////////////////////

  /**
   * Verify that the link can work with the specified port settings.
   * If any info needs to be computed or minor setting corrections
   * can be applied, the BCommConfig argument can be updated.
   */
   public void verifySettings( BCommConfig comCfg )
    throws Exception
  {
  }

  public void sendMessage(LinkMessage msg)
    throws Exception
  {
    // Before start or after stop, outgoing messages are dropped without error.
    if (done) return;
    // Trace output goes to standard output rather than the logger, prefixed with a time of day
    // that includes milliseconds.
    if ( log.isLoggable(Level.FINE) ) System.out.println("send:" + timeStamp() + "|" + DrByteArrayUtil.toString(msg.getByteArray(), msg.getLength()));
    service.write( msg.getByteArray(), msg.getLength());
  }

  public void spy(SpyWriter out)
    throws Exception
  {
  }

  public void resetStats()
  {
    // Replacing the object zeroes both counters at once; the listener increments whichever
    // instance the field holds.
    stats = new Statistics();
  }

//////////////////////////////////////////////////////////////////////////
// Statistics
//////////////////////////////////////////////////////////////////////////

  public static class Statistics
  {
    long msgReceived  = 0;
    long receiveError = 0;

  }

//////////////////////////////////////////////////////////////////////////
// Listener
//////////////////////////////////////////////////////////////////////////

  private class Listener
    implements Runnable
  {
    public void run()
    {
      while (!done)
      {
        // Read on each pass so that a change to the log level takes effect without a restart.
        boolean trace = log().isLoggable(Level.FINE);
        try
        {
          LinkMessage tmsg = lnkFac.getLinkMessage();
          // False means the frame was broken or the stream ended, and the message goes back to the
          // factory instead of to the comm object.
          boolean complete = tmsg.receive(in);
          if ( complete )
          {
            if (log.isLoggable(Level.FINE)) System.out.println("rcv: " + timeStamp() + "|" + DrByteArrayUtil.toString(tmsg.getByteArray(), tmsg.getLength()));
            comm.receiveMessage(tmsg);
            stats.msgReceived++;
          }
          else
          {
            lnkFac.releaseLinkMessage(tmsg);
          }
        }
        catch (Throwable e)
        {
          // Once stop has set done, errors are expected and are ignored. Otherwise the error is
          // logged and counted, and done is set, which also makes sendMessage a no-op until start
          // runs again.
          if (!done)
          {
            log().severe("Exception caught in AceIpcLinkLayer.Listener " + (e.getMessage() != null ? e.getMessage() : ""));
            if ( trace ) e.printStackTrace();
            stats.receiveError++;
            done = true;
          }
          break;
        }
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// FileAccessStream
///////////////////////////////////////////////////////////////////////////
  /** This is used for reading bytes from the platform IPC service */
  private class FileAccessStream extends InputStream
  {
    public FileAccessStream(BAceIpcPlatformService platformService)
    {
        this.service = platformService;
    }

    public int read() throws IOException
    {
      // Refills only when every buffered byte has been consumed. For example, a service read of 10
      // bytes sets len to 10 and pos to 0, and the next ten calls return buf[0] through buf[9]
      // without calling the service.
      if (pos == len)
      {
        try
        {
            len = service.read(buf, buf.length);
        }
        catch (Throwable e)
        {
          log().severe("Exception caught in FileAccessStream.read " );
          throw new IOException(e);
        }
        // A negative count is reported as end of stream, and the buffer is left empty so that the
        // next call asks the service again.
        if (len < 0)
        {
          pos = len = 0;
          return -1;
        }
        pos = 0;
      }
      // Converting to the range 0 to 255 keeps a data byte of 0xFF from being returned as -1,
      // which would look like end of stream.
      return Byte.toUnsignedInt(buf[pos++]);
    }

    byte[] buf  = new byte[4096];
    int    len  = 0;
    int    pos  = 0;
    private BAceIpcPlatformService service;
  }

  static public String timeStamp() { return BAbsTime.make(System.currentTimeMillis()).toTimeString(showMilliSecs); }

  public final Logger log()
  {
    // Created lazily, and named from the configuration's resource prefix.
    if (log == null) log = Logger.getLogger(comCfg.getResourcePrefix() + ".Link");
    return log;
  }

  static public final BFacets showMilliSecs = BFacets.make("showSeconds",BBoolean.TRUE, "showMilliseconds",BBoolean.TRUE);
  private Logger          log;


  /**
   * Volatile because it is written by stop and by the listener thread and read by both.
   */
  private volatile boolean        done     = true;
  private Statistics              stats    = new Statistics();
                       
  private final NComm             comm;         // parent communication object
  private final BAceIpcCommConfig comCfg;        // configuration for this layer
  private final NLinkMessageFactory lnkFac;

  private Listener                receive  = null;
  private Thread                  rcvThread;

  private FileAccessStream        in;

  private BAceIpcPlatformService  service  = null;

}
