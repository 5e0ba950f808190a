// Stand-in for the developer driver toolkit's comm (com.tridium.ndriver.comm): sends a driver's
// messages through its link layer and matches responses to waiting requests by tag; other received
// messages go to the comm config's default listener.
package com.tridium.ndriver.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.ndriver.datatypes.BCommConfig;

public class NComm
{
  public NComm(BCommConfig cfg)
  {
    this.cfg = cfg;
  }

  public BCommConfig getCommConfig() { return cfg; }

  public boolean isStarted() { return link != null; }

  /** Starts the link layer the comm config makes; a config without one can not send. */
  public synchronized void start() throws Exception
  {
    if (link != null) return;
    lnkFac = cfg.getLinkMessageFactory();
    msgFac = cfg.getMessageFactory();
    ILinkLayer l = cfg.makeLinkLayer(this);
    if (l == null) return;
    l.start();
    link = l;
  }

  public synchronized void stop()
  {
    ILinkLayer l = link;
    link = null;
    if (l != null) l.stop();
    for (Pending p : pending.values()) p.fail("comm stopped");
    pending.clear();
  }

  /** Sends a message that gets no response. */
  public void sendMessage(NMessage msg) throws Exception
  {
    ILinkLayer l = link;
    if (l == null) throw new Exception("comm not started");
    LinkMessage lm = lnkFac.getLinkMessage();
    try
    {
      if (!lm.setMessage(msg)) l.sendMessage(lm);
    }
    finally
    {
      lnkFac.releaseLinkMessage(lm);
    }
  }

  /** Sends a request and waits for the response with its tag (retrying after a timeout). */
  public NMessage sendRequest(NMessage msg) throws Exception
  {
    Object tag = msg.getTag();
    for (int attempt = 0; ; attempt++)
    {
      Pending p = new Pending();
      pending.put(key(tag), p);
      try
      {
        sendMessage(msg);
        NMessage rsp = p.await(msg.getResponseTimeOut());
        if (rsp != null) return rsp;
      }
      finally
      {
        pending.remove(key(tag), p);
      }
      if (attempt >= msg.getRetryCount()) throw new Exception("no response (timeout)");
    }
  }

  /** Called by the link layer with a whole frame. */
  public void receiveMessage(LinkMessage lm)
  {
    try
    {
      NMessage msg = msgFac.makeMessage(lm);
      if (msg == null) return;
      Pending p = msg.isResponse() ? pending.get(key(msg.getTag())) : null;
      if (p != null) p.done(msg);
      else
      {
        ICommListener l = cfg.getDefaultListener();
        if (l != null) l.receiveMessage(msg);
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.FINE, "bad message dropped", e);
    }
    finally
    {
      lnkFac.releaseLinkMessage(lm);
    }
  }

  private static Object key(Object tag) { return tag == null ? NO_TAG : tag; }

  private static final class Pending
  {
    synchronized void done(NMessage m) { rsp = m; notifyAll(); }
    synchronized void fail(String c) { cause = c; notifyAll(); }
    synchronized NMessage await(int millis) throws Exception
    {
      long end = System.currentTimeMillis() + Math.max(1, millis);
      while (rsp == null && cause == null)
      {
        long left = end - System.currentTimeMillis();
        if (left <= 0) break;
        wait(left);
      }
      if (cause != null) throw new Exception(cause);
      return rsp;
    }
    private NMessage rsp;
    private String cause;
  }

  private static final Object NO_TAG = new Object();
  private static final Logger LOG = Logger.getLogger("ndriver.comm");

  private final BCommConfig cfg;
  private final Map<Object, Pending> pending = new ConcurrentHashMap<>();
  private volatile ILinkLayer link;
  private NLinkMessageFactory lnkFac;
  private IMessageFactory msgFac;
}
