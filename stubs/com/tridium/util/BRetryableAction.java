// Stand-in for the framework's utilities (com.tridium.util): a task that runs its doExecution()
// after a delay when executed, and again every retry interval while it fails, until it succeeds,
// is stopped or is canceled. Executions are posted (subclasses pick the thread in post()).
package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BRetryableAction
  extends BComponent
{
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  public static final Property retryInterval = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  public static final Property retryCount = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getRetryCount() { return getInt(retryCount); }

  /** Run the task now (on the thread post() picks); a failure schedules a retry. */
  public static final Action execute = newAction(Flags.ASYNC, null);
  public void execute() { post(execute, null, null); }

  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null); }

  /** The work of the task; an exception counts as a failure and is retried. */
  protected abstract void doExecution() throws Exception;

  /** Told when the task is canceled. */
  protected void canceled() {}

  /** Execute after the delay; a pending execution or retry is replaced. */
  public synchronized void schedule()
  {
    stopRetrying();
    if (isRunning()) ticket = Clock.schedule(this, getDelay(), execute, null);
  }

  /** Drop a pending execution or retry. */
  public synchronized void stopRetrying()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void doExecute()
  {
    try
    {
      doExecution();
      faultCause = "";
      setInt(retryCount, 0, null);
    }
    catch (Exception e)
    {
      faultCause = String.valueOf(e.getMessage());
      setInt(retryCount, getRetryCount() + 1, null);
      synchronized (this)
      {
        stopRetrying();
        if (isRunning()) ticket = Clock.schedule(this, getRetryInterval(), execute, null);
      }
    }
  }

  public void doCancel()
  {
    stopRetrying();
    canceled();
  }

  public void stopped() throws Exception { stopRetrying(); }

  /** The cause of the last failure; empty after a success. */
  public String getFaultCause() { return faultCause; }

  /** True while a retry of a failed execution is pending. */
  public synchronized boolean isRetryCondition() { return ticket != null && getRetryCount() > 0; }

  private volatile String faultCause = "";
  private Clock.Ticket ticket;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRetryableAction.class);
}
