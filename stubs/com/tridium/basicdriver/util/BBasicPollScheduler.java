// Stand-in for the basic driver framework's poll scheduler (com.tridium.basicdriver.util): while its
// network's comm runs, it polls each pollable of the network whose point is subscribed, at the rate
// of the pollable's poll frequency.
package com.tridium.basicdriver.util;

import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.control.BPointExtension;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBasicPollScheduler extends BComponent implements Runnable
{
  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicPollScheduler.class);

  /** Starts polling the pollables under the given component. */
  public synchronized void startPolling(BComponent root)
  {
    if (thread != null) return;
    this.root = root;
    thread = new Thread(this, "PollScheduler");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stopPolling()
  {
    if (thread != null) thread.interrupt();
    thread = null;
  }

  public void run()
  {
    Thread me = Thread.currentThread();
    while (thread == me)
    {
      poll(root, System.currentTimeMillis());
      try { Thread.sleep(100); } catch (InterruptedException e) { return; }
    }
  }

  private void poll(BComponent c, long now)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BIBasicPollable && kid instanceof BPointExtension && due((BIBasicPollable)kid, now))
      {
        BComponent point = ((BPointExtension)kid).getParentPoint();
        if (point != null && point.isSubscribed())
        {
          lastPoll.put(kid, now);
          ((BIBasicPollable)kid).poll();
        }
      }
      poll(kid, now);
    }
  }

  private boolean due(BIBasicPollable p, long now)
  {
    Long last = lastPoll.get(p);
    BPollFrequency f = p.getPollFrequency();
    BRelTime rate = f == BPollFrequency.fast ? getFastRate() : f == BPollFrequency.slow ? getSlowRate() : getNormalRate();
    return last == null || now - last >= rate.getMillis();
  }

  private final Map<Object, Long> lastPoll = new WeakHashMap<>();
  private volatile Thread thread;
  private BComponent root;
}
