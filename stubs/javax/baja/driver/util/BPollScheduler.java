// Stand-in for the driver framework's poll scheduler (javax.baja.driver.util): while running and
// polling is enabled, a thread calls doPoll for each subscribed pollable at the rate of its poll
// frequency.
package javax.baja.driver.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPollScheduler
  extends BComponent
{
  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }

  public static final Property pollEnabled = newProperty(0, true, null);
  public boolean getPollEnabled() { return getBoolean(pollEnabled); }
  public void setPollEnabled(boolean v) { setBoolean(pollEnabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);

  /** Poll the pollable once. */
  public abstract void doPoll(BIPollable pollable) throws Exception;

  public void subscribe(BIPollable p) { synchronized (polls) { polls.putIfAbsent(p, 0L); } }

  public boolean unsubscribe(BIPollable p) { synchronized (polls) { return polls.remove(p) != null; } }

  public void started() throws Exception { startThread(); }

  public void stopped() throws Exception { stopThread(); }

  /** Starts the polling thread, unless it runs. */
  protected synchronized void startThread()
  {
    if (thread != null) return;
    thread = new Thread(this::run, "PollScheduler:" + getName());
    thread.setDaemon(true);
    thread.start();
  }

  protected synchronized void stopThread()
  {
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  private void run()
  {
    Thread me = Thread.currentThread();
    while (thread == me)
    {
      if (!isPolling())
      {
        try { Thread.sleep(100); } catch (InterruptedException x) { return; }
        continue;
      }
      long now = System.currentTimeMillis();
      BIPollable[] due;
      synchronized (polls)
      {
        due = polls.entrySet().stream().filter(e -> now - e.getValue() >= rate(e.getKey().getPollFrequency()))
          .map(Map.Entry::getKey).toArray(BIPollable[]::new);
        for (BIPollable p : due) polls.put(p, now);
      }
      for (BIPollable p : due)
      {
        try { doPoll(p); } catch (Exception x) { x.printStackTrace(); }
      }
      try { Thread.sleep(100); } catch (InterruptedException x) { return; }
    }
  }

  /** Whether the thread polls now: while polling is enabled. */
  protected boolean isPolling() { return getPollEnabled(); }

  private long rate(BPollFrequency f)
  {
    return (f == BPollFrequency.fast ? getFastRate() : f == BPollFrequency.slow ? getSlowRate() : getNormalRate()).getMillis();
  }

  private final Map<BIPollable, Long> polls = new LinkedHashMap<>();
  private volatile Thread thread;
}
