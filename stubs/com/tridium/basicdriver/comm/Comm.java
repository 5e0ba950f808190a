// Stand-in for the basic driver framework's comm (com.tridium.basicdriver.comm): it transmits a
// driver's messages on the network's line and waits for the answer; frames that answer no request
// go to the network's unsolicited receive handler. One request is on the line at a time.
package com.tridium.basicdriver.comm;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.basicdriver.util.BBasicUnsolicitedReceive;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BRelTime;

public class Comm
{
  public Comm(BBasicNetwork network, CommReceiver receiver)
  {
    this.network = network;
    this.receiver = receiver;
    receiver.setComm(this);
  }

  public BBasicNetwork getNetwork() { return network; }

  /** Starts the receiver on the streams set by the subclass; true once started. */
  public boolean started()
    throws Exception
  {
    if (in == null || out == null) return false;
    commStarted = true;
    Thread t = new Thread(receiver, network.getName() + ":CommReceiver");
    t.setDaemon(true);
    t.start();
    return true;
  }

  public void stopped()
    throws Exception
  {
    commStarted = false;
    synchronized (lock) { lock.notifyAll(); }
  }

  public final void start() throws Exception { commStarted = started(); }

  public final void stop() throws Exception { stopped(); commStarted = false; }

  public boolean isCommStarted() { return commStarted; }

  public InputStream getInputStream() { return in; }

  public OutputStream getOutputStream() { return out; }

  protected void setStreams(InputStream in, OutputStream out)
  {
    this.in = in;
    this.out = out;
  }

  /** Transmits with the network's response timeout and retry count. */
  public Message transmit(Message req)
  {
    return transmit(req, network.getResponseTimeout(), network.getRetryCount());
  }

  /**
   * Writes the request and, if it expects a response, waits up to the timeout for it, sending it
   * again up to retryCount more times.
   * @return the response, or null when none came
   */
  public synchronized Message transmit(Message req, BRelTime responseTimeout, int retryCount)
  {
    if (!commStarted || req == null) return null;
    if (!req.getResponseExpected()) { transmitNoResponse(req); return null; }
    long timeout = responseTimeout == null ? 0 : responseTimeout.getMillis();
    if (timeout <= 0) timeout = network.getResponseTimeout().getMillis();
    for (int attempt = 0; attempt <= Math.max(0, retryCount); attempt++)
    {
      ReceivedMessage rcvd;
      synchronized (lock)
      {
        answer = null;
        waiting = true;
        receiver.initReceiveState(req);
        if (!write(req)) { waiting = false; return null; }
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (answer == null && left > 0 && commStarted)
        {
          try { lock.wait(left); }
          catch (InterruptedException e) { waiting = false; Thread.currentThread().interrupt(); return null; }
          left = end - System.currentTimeMillis();
        }
        waiting = false;
        rcvd = answer;
        answer = null;
      }
      if (rcvd != null) return req.toResponse(rcvd);
      network.getLogger().fine("no response to " + req + " (attempt " + (attempt + 1) + ")");
    }
    return null;
  }

  /** Writes the request; no answer is awaited. */
  public void transmitNoResponse(Message req)
  {
    if (!commStarted || req == null) return;
    synchronized (lock) { write(req); }
  }

  private boolean write(Message req)
  {
    try
    {
      req.write(out);
      out.flush();
      return true;
    }
    catch (Exception e)
    {
      network.getLogger().warning("transmit failed: " + e);
      return false;
    }
  }

  /** A frame read by the receiver: the awaited answer, else an unsolicited message. */
  void received(ReceivedMessage m)
  {
    synchronized (lock)
    {
      if (waiting && answer == null)
      {
        answer = m;
        lock.notifyAll();
        return;
      }
    }
    BBasicUnsolicitedReceive[] handlers = network.getChildren(BBasicUnsolicitedReceive.class);
    if (handlers.length == 0) return;
    try { handlers[0].messageReceived(m); }
    catch (Exception e) { network.getLogger().warning("unsolicited message failed: " + e); }
  }

  private final BBasicNetwork network;
  private final CommReceiver receiver;
  private final Object lock = new Object();
  private volatile boolean commStarted;
  private InputStream in;
  private OutputStream out;
  private boolean waiting;
  private ReceivedMessage answer;
}
