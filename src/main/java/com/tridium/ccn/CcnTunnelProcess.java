/*
 * Base thread shared by the receive, send and routing-table tasks. start optionally binds a UDP
 * socket, then run calls the subclass cycle in a loop until pleaseStop sets quittingTime, and
 * finally closes the socket. An exception from cycle becomes a status, a trace and a short rest,
 * and the loop carries on. briefRest and stopResting share a private monitor so a producer can cut
 * a rest short.
 */
package com.tridium.ccn;

import java.net.DatagramSocket;
import java.net.SocketException;

import javax.baja.log.Log;
import javax.baja.sys.Clock;

/**
 * Abstract generic class for the incoming CCN/IP Tunnel thread and the outgoing CCN/IP Tunnel
 * thread.  Each subclass should override setStatus(String) if the Niagara Framework BCcnTunnelHelper
 * slots need to be set during the cycle method.
 */
abstract class CcnTunnelProcess
    extends Thread
{
  protected DatagramSocket iSocket;
  protected BCcnTunnelHelper iCcnTunnelHelper;
  protected final CcnUdpRoutingTable iRoutingTable;
  /**
   * Volatile because pleaseStop sets it from another thread while the run loop reads it.
   */
  protected volatile boolean quittingTime;
  private int iBindPort;
  private String iThreadName;
  private char iDotChar;

  public CcnTunnelProcess(BCcnTunnelHelper lCcnTunnelHelper,
                          CcnUdpRoutingTable lRoutingTable,
                          String lThreadName, int lBindPort,
                          char lDotChar)
  {
    super(lThreadName);
    iThreadName = lThreadName;
    iCcnTunnelHelper    = lCcnTunnelHelper;
    iRoutingTable       = lRoutingTable;
    iBindPort           = lBindPort;
    iDotChar            = lDotChar;
  }

  protected int getBindPort() { return iBindPort; }

  public void start()
  {
    try
    {
      setStatus("Starting...");
      // Ports of zero or below, such as -1, leave iSocket null, so subclasses that use it must
      // bind a real port.
      if (iBindPort > 0) iSocket = new DatagramSocket(iBindPort);
      quittingTime = false;
      // If binding throws, this is never reached and the thread is not started.
      super.start();
    }
    catch (SocketException e)
    {
      tunnelLog.trace("Unable to start CCN/UDP-IP " + iThreadName + " thread. Unable to open socket connection.");
      tunnelLog.trace("Caught SocketException while binding datagram socket to port " + iBindPort);
      System.out.println("** " + e);
    }
  }

  public void pleaseStop()
  {
    setStatus("Stopped.");
    // Only sets a flag; a thread blocked in a socket receive or a wait sees it once that call
    // returns.
    quittingTime = true;
  }

  /**
   * Invokes the cycle() method repeatedly until pleaseStop() is called.  Exceptions thrown
   * during cycle are caught and the loop continues after a brief rest.
   */
  public void run()
  {
    while (!quittingTime)
    {
      if (isDisplayDots()) System.out.print(iDotChar);

      try
      {
        cycle();
      }
      catch (Exception e)
      {
        setStatus("Exception: " + e.getClass().getName());
        debugLn(iThreadName + " - caught exception " + e);
        if (isDebugOn()) e.printStackTrace();
        briefRest();
      }
    }

    closeSocket();
    setStatus("Stopped.");
  }

  protected void closeSocket()
  {
    if (iSocket != null) iSocket.close();
  }

  private final Object briefRestMonitor = new Object();

  protected void stopResting()
  {
    synchronized(briefRestMonitor) { briefRestMonitor.notifyAll(); }
  }

  protected void briefRest()
  {
    synchronized(briefRestMonitor)
    {
      try
      {
        // Caps each rest at 100 ms; a stopResting notify ends it sooner.
        briefRestMonitor.wait(100);
      }
      catch (Exception e) { }
    }
  }

  protected void setStatus(String text) { }

  protected boolean isDebugOn() { return false; }
  protected boolean isDisplayDots() { return false; }

  protected String getDebugIntro() { return getClass().getName(); }
  protected void debugLn(String text)
  {
    tunnelLog.trace(getDebugIntro() + " - " + text + "[" + Clock.ticks() + "]");
  }

  protected abstract void cycle();

  Log tunnelLog = Log.getLog("CCNTunnelLog");
}
