// Stand-in for the basic driver framework's proxy extension (com.tridium.basicdriver.point): a
// write goes on the network's write queue, where doWrite() sends the value to write.
package com.tridium.basicdriver.point;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.util.BIBasicPollable;

import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ICoalesceable;

public abstract class BBasicProxyExt extends BProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicProxyExt.class);

  /**
   * Sends the value to the device; null means the current write value. The drivers' proxies send
   * it; this base has nothing to send and takes the write as done.
   */
  public void doWrite(BStatusValue out)
  {
    BStatusValue v = out != null ? out : getWriteValue();
    if (v != null) writeOk(v);
  }

  /** A pollable proxy is polled by its network's poll scheduler while its point is watched. */
  public void readSubscribed(Context cx) throws Exception
  {
    if (this instanceof BIBasicPollable && getNetwork() != null) ((BBasicNetwork)getNetwork()).getPollScheduler().subscribe((BIBasicPollable)this);
  }

  public void readUnsubscribed(Context cx) throws Exception
  {
    if (this instanceof BIBasicPollable && getNetwork() != null) ((BBasicNetwork)getNetwork()).getPollScheduler().unsubscribe((BIBasicPollable)this);
  }

  /** Queues the write on the network; a write still queued for this proxy is replaced. */
  public boolean write(Context cx)
    throws Exception
  {
    BBasicNetwork net = (BBasicNetwork)getNetwork();
    if (net == null || !net.isCommActive()) return false;
    net.postWrite(new WriteRequest(this));
    return true;
  }

  private static final class WriteRequest implements Runnable, ICoalesceable
  {
    WriteRequest(BBasicProxyExt proxy) { this.proxy = proxy; }
    public void run() { proxy.doWrite(null); }
    public Object getCoalesceKey() { return proxy; }
    public ICoalesceable coalesce(ICoalesceable c) { return c; }
    private final BBasicProxyExt proxy;
  }
}
