package com.tridium.edgeIo.comm;

import com.tridium.driver.util.DrUtil;
import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.platEdgeIo.BEdgeIoPlatformService;

import java.util.logging.Level;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

/**
 * Handle the receiving of data (incoming) from the Edge IO network.
 * 
 * Use a private ReceiveDriver class run()... Termination of that task is done in a
 * cooperative fashion.
 * 
 */
public class EdgeIoReceive
{

  /**
   * Constructor for the receiving of data from the Edge Io receive task.
   * @param n the parent network.
   */
  public EdgeIoReceive(BEdgeIoNetwork n)
  {
    net = n;
  }

  /**
   * Start the receive thread.
   */
  public void start() throws Exception
  {
    // Cleared before the thread starts so the receive loop does not exit at once.
    done = false;

    service = (BEdgeIoPlatformService) Sys.getService(BEdgeIoPlatformService.TYPE);
    listener = new EdgeIoListener(net);

    rcvDriver = new ReceiveDriver();
    rcvThread = new Thread(rcvDriver, net.getNetworkName() + ".receive");
    rcvThread.start();
    // Priority is raised after start, so the thread may briefly run at normal priority.
    rcvThread.setPriority(Thread.NORM_PRIORITY + 2);
  }

  public void stop()
  {
    // Set first so the loop ends at the next check even if the interrupt does not unblock the
    // read.
    done = true;
    if (rcvThread != null)
      rcvThread.interrupt();
    // Waits up to about six 500 ms waits for the loop to end, then gives up so stop never blocks
    // for long.
    if (rcvDriver != null)
      rcvDriver.finished();
    // Cleared after the wait; a loop still running after the timeout keeps its own references.
    net = null;
    service = null;
    listener = null;
  }

  /**
   * ReceiveDriver.run is the receive thread.
   */
  private class ReceiveDriver implements Runnable
  {
    /**
    * Driver that continually waits for incoming data and processes it.
    */
    @Override
    public void run()
    {
      // One buffer is reused for every message; the listener must finish with it before the next
      // read.
      byte[] incoming = new byte[INCOMING_BUFFER_SIZE];  // Input data buffer
      BEdgeIoNetwork n = net;
      BEdgeIoPlatformService svc = service;
      EdgeIoListener lsn = listener;

      while (!done)
        try
        {
          int len = svc.read(incoming);
          n.printMsgByteLog(incoming, len, true);
          lsn.receiveIncoming(incoming, len);

        }
        catch (ThreadDeath e)
        {
          done = true;
        }
        catch (BajaRuntimeException rt)
        {
          // A runtime error from the platform service ends the thread without setting the finished
          // flag.
          System.out.println("exiting ReceiveDriver:" + rt.getMessage());
          return;
        }

        catch (Throwable e)
        {
          n.setFaultCause(e.getMessage());
          n.log().log(Level.SEVERE, "EdgeIoReceive thread error", e);
          // Pause after an error so a repeating failure does not spin the thread and flood the
          // log.
          DrUtil.wait(200);
        }

      // Signals finished() that the loop has ended.
      synchronized (this)
      {
        finished = true;
        notifyAll();
      }
    }

    synchronized void finished()
    {
      int cnt = 0;
      while (!finished)
      {
        // Waits on the monitor so the loop can set the flag; the counter bounds the total wait.
        try
        {
          wait(500);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return;
        }
        if (++cnt > 5)
          return;
      }
    }

    boolean finished = false;
  }

  public static final int INCOMING_BUFFER_SIZE = 1024;

  private Thread rcvThread = null;
  /**
   * Starts true so the driver reads as stopped until start() is called.
   */
  private volatile boolean done = true;// Cooperative cancel of tasks
  private ReceiveDriver rcvDriver;
  private BEdgeIoNetwork net;
  private BEdgeIoPlatformService service;
  private EdgeIoListener listener;
}
