// Stand-in for the framework core (javax.baja.sys): time, and timers whose tickets really fire the
// action on the component (on one timer thread, holding Sys.LOCK).
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Clock
{
  public static long ticks() { return System.nanoTime() / 1_000_000L; }
  public static long nanoTicks() { return System.nanoTime(); }
  public static long millis() { return System.currentTimeMillis(); }
  public static BAbsTime time() { return BAbsTime.now(); }
  /** The time now, truncated to the resolution (millis). */
  public static BAbsTime time(int resolution) { long t = System.currentTimeMillis(); return BAbsTime.make(resolution > 1 ? t - t % resolution : t); }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = TIMER.schedule(() -> fire(t, c, action, arg, true), delay.getMillis(), TimeUnit.MILLISECONDS);
    return t;
  }

  /** Fires the action at the time (at once when it has passed). */
  public static Ticket schedule(BComponent c, BAbsTime time, Action action, BValue arg)
  {
    return schedule(c, BRelTime.make(Math.max(0, time.getMillis() - System.currentTimeMillis())), action, arg);
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    long ms = Math.max(1, period.getMillis());
    t.future = TIMER.scheduleAtFixedRate(() -> fire(t, c, action, arg, false), ms, ms, TimeUnit.MILLISECONDS);
    return t;
  }

  /** A ticket that has already expired. */
  public static final Ticket expiredTicket = expiredTicket();

  /** Invoke the action every period, from the start time on. */
  public static Ticket schedulePeriodically(BComponent c, BAbsTime start, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    long ms = Math.max(1, period.getMillis());
    long delay = Math.max(0, start.getMillis() - System.currentTimeMillis());
    t.future = TIMER.scheduleAtFixedRate(() -> fire(t, c, action, arg, false), delay, ms, TimeUnit.MILLISECONDS);
    return t;
  }

  public static Ticket expiredTicket() { Ticket t = new Ticket(); t.expired = true; return t; }

  private static void fire(Ticket t, BComponent c, Action action, BValue arg, boolean once)
  {
    synchronized (Sys.LOCK)
    {
      if (t.expired) return;
      if (once) t.expired = true;
      if (!c.isRunning()) return;
      try { c.invoke(action, arg, null); }
      catch (RuntimeException e) { e.printStackTrace(); }
    }
  }

  /** A scheduled timer; cancel() stops it. */
  public static class Ticket
  {
    public void cancel() { expired = true; if (future != null) future.cancel(false); }
    public boolean isExpired() { return expired; }
    volatile boolean expired;
    ScheduledFuture<?> future;
  }

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r ->
  {
    Thread th = new Thread(r, "Clock");
    th.setDaemon(true);
    return th;
  });

  private Clock() {}
}
