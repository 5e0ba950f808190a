// Stand-in for the basic driver framework's network (com.tridium.basicdriver): a network that talks
// through a Comm. Once the network is started and not faulted, startComm() makes the driver's comm
// and starts it with the network's two worker threads: the dispatch thread (dispatch()) and the
// async thread (post(), postAsync(), postWrite(), which coalesces queued writes), and its poll
// scheduler. It is a station service, found by its type.
package com.tridium.basicdriver;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.util.BBasicPollScheduler;

import java.util.LinkedList;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ICoalesceable;

public abstract class BBasicNetwork extends BDeviceNetwork implements javax.baja.sys.BIService
{
  /** A basic network is a station service: one of its kind, found by its type (Sys.getService). */
  public Type[] getServiceTypes() { return new Type[] { getType() }; }
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

  public static final Property retryCount = newProperty(0, 1, null);
  public int getRetryCount() { return getInt(retryCount); }
  public void setRetryCount(int v) { setInt(retryCount, v, null); }

  public static final Property pollScheduler = newProperty(0, new BBasicPollScheduler(), null);
  public BBasicPollScheduler getPollScheduler() { return (BBasicPollScheduler)get(pollScheduler); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicNetwork.class);

  /** Makes the driver's comm. */
  protected abstract Comm makeComm();

  public void started()
    throws Exception
  {
    super.started();
    if (!isFatalFault() && getEnabled()) startComm();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    stopComm();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning() || p != enabled) return;
    try
    {
      if (getEnabled() && !isFatalFault()) startComm();
      else stopComm();
    }
    catch (Exception e)
    {
      configFatal("comm: " + e);
    }
  }

  /** Makes and starts the comm and the worker threads. */
  public synchronized void startComm()
    throws Exception
  {
    if (comm != null) return;
    dispatchQueue = new Worker(getName() + ":Dispatch");
    asyncQueue = new Worker(getName() + ":Async");
    comm = makeComm();
    comm.start();
    getPollScheduler().startPolling();
  }

  /** Stops the comm and the worker threads. */
  public synchronized void stopComm()
    throws Exception
  {
    getPollScheduler().stopPolling();
    if (comm != null) comm.stop();
    comm = null;
    if (dispatchQueue != null) dispatchQueue.kill();
    if (asyncQueue != null) asyncQueue.kill();
    dispatchQueue = null;
    asyncQueue = null;
  }

  public Comm getComm() { return comm; }

  public boolean isCommActive()
  {
    Comm c = comm;
    return c != null && c.isCommStarted();
  }

  /** Sends with the network's response timeout and retry count. */
  public Message sendSync(Message req)
  {
    return sendSync(req, getResponseTimeout(), getRetryCount());
  }

  /** Sends on the calling thread and returns the response, or null. */
  public Message sendSync(Message req, BRelTime responseTimeout, int retryCount)
  {
    if (!isCommActive() || req == null) return null;
    return comm.transmit(req, responseTimeout, retryCount);
  }

  /** Runs the work on the dispatch thread. */
  public void dispatch(Runnable r) { queue(dispatchQueue, r); }

  /** Runs the work on the async thread. */
  public void post(Runnable r) { queue(asyncQueue, r); }

  public void postAsync(Runnable r) { queue(asyncQueue, r); }

  /** Queues a write; a write already queued for the same target is replaced by coalescing. */
  public void postWrite(Runnable r) { queue(asyncQueue, r); }

  private void queue(Worker w, Runnable r)
  {
    if (w == null) { getLogger().fine("comm not started, dropped " + r); return; }
    w.add(r);
  }

  /** One worker thread with its queue. */
  private final class Worker implements Runnable
  {
    Worker(String name)
    {
      thread = new Thread(this, name);
      thread.setDaemon(true);
      thread.start();
    }

    synchronized void add(Runnable r)
    {
      if (r instanceof ICoalesceable)
      {
        Object key = ((ICoalesceable)r).getCoalesceKey();
        for (int i = 0; i < queue.size(); i++)
        {
          Runnable q = queue.get(i);
          if (q instanceof ICoalesceable && ((ICoalesceable)q).getCoalesceKey().equals(key))
          {
            queue.set(i, (Runnable)((ICoalesceable)q).coalesce((ICoalesceable)r));
            return;
          }
        }
      }
      queue.add(r);
      notifyAll();
    }

    synchronized void kill() { alive = false; notifyAll(); }

    public void run()
    {
      while (true)
      {
        Runnable r;
        synchronized (this)
        {
          while (alive && queue.isEmpty())
          {
            try { wait(); } catch (InterruptedException e) { return; }
          }
          if (!alive) return;
          r = queue.removeFirst();
        }
        try { r.run(); }
        catch (Throwable e) { getLogger().warning(thread.getName() + ": " + e); }
      }
    }

    private final Thread thread;
    private final LinkedList<Runnable> queue = new LinkedList<>();
    private boolean alive = true;
  }

  private volatile Comm comm;
  private volatile Worker dispatchQueue;
  private volatile Worker asyncQueue;
}
