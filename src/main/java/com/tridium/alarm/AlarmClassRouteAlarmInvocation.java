package com.tridium.alarm;

import javax.baja.sys.BComponent;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * AlarmClassRouteAlarmInvocation is a routeAlarm action of an alarm class posted to the alarm
 * service's queue; its caller may wait for it to be done.
 */
public final class AlarmClassRouteAlarmInvocation
  extends Invocation
  implements IFuture
{
  public static AlarmClassRouteAlarmInvocation make(BComponent target, Action action, BAlarmRecord record, Context cx)
  {
    return new AlarmClassRouteAlarmInvocation(target, action, record, cx);
  }

  private AlarmClassRouteAlarmInvocation(BComponent target, Action action, BAlarmRecord record, Context cx)
  {
    super(target, action, record, cx);
  }

  @Override
  public void run()
  {
    try
    {
      synchronized (Sys.LOCK) { super.run(); }
    }
    catch (RuntimeException e)
    {
      failure = e;
    }
    finally
    {
      synchronized (this) { done = true; notifyAll(); }
    }
  }

  /** Waits until the alarm was routed; rethrows its failure. */
  @Override
  public synchronized Object waitForCompletion(long timeoutMillis) throws Exception
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!done)
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new java.util.concurrent.TimeoutException("alarm not routed");
      wait(left);
    }
    if (failure != null) throw failure;
    return null;
  }

  /** True once the alarm was routed (or failed). */
  public synchronized boolean isFinished() { return done; }

  /** The failure of the routing; null when there was none. */
  public synchronized Exception getException() { return failure; }

  private boolean done;
  private RuntimeException failure;
}
