// Stand-in for the framework's job (javax.baja.job): a component under the job service that runs
// its work on a thread of its own, with a state, a progress figure and a log.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob extends BComponent
{
  public static final Property jobState = newProperty(1, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  public static final Property progress = newProperty(1, 0, null);
  public int getProgress() { return getInt(progress); }
  public void setProgress(int v) { setInt(progress, v, null); }

  public static final Property startTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  public static final Property endTime = newProperty(1, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  /** Remove a finished job from its service. */
  public void dispose() { if (getParent() instanceof BComponent) ((BComponent)getParent()).remove(getPropertyInParent()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

  /**
   * Puts the job under the station's job service and starts it on its own thread.
   * @return the job's ord
   */
  public BOrd submit(Context cx)
  {
    javax.baja.sys.BComponent container = getJobContainer();
    if (getParent() != container) container.add(null, this);
    set(jobState, BJobState.running, null);
    set(startTime, BAbsTime.now(), null);
    Thread t = new Thread(() -> execute(cx), "Job:" + getType().getTypeName());
    t.setDaemon(true);
    thread = t;
    t.start();
    return getAbsoluteOrd();
  }

  /** The component that keeps the job once submitted: the job service. */
  protected javax.baja.sys.BComponent getJobContainer() { return BJobService.getService(); }

  /** Runs the job's work; the subclass sets the end state. By default doRun; what it throws fails the job. */
  protected void execute(Context cx)
  {
    try { doRun(cx); }
    catch (Exception e) { failed(e); }
  }

  /** The job's work, for jobs that end themselves with success() or failed(). */
  public void doRun(Context cx) throws Exception {}

  /** Report progress in percent. */
  public void progress(int percent) { setProgress(percent); }

  /** Ends the job as canceled (its work stopped early for a cancel). */
  public void canceled() { complete(BJobState.canceled); }

  /** Ends the job: canceled if a cancel was asked, else success. */
  public void success() { complete(getJobState().getOrdinal() == BJobState.CANCELING ? BJobState.canceled : BJobState.success); }

  /** Ends the job as failed (canceled for a cancel), with the cause in its log. */
  public void failed(Throwable cause)
  {
    if (cause instanceof JobCancelException) { complete(BJobState.canceled); return; }
    log().failed(String.valueOf(cause.getMessage()), cause);
    complete(BJobState.failed);
  }

  public void doCancel(Context cx) throws Exception { doCancel(); }

  public void doCancel()
  {
    if (getJobState().isComplete()) return;
    set(jobState, BJobState.canceling, null);
    Thread t = thread;
    if (t != null) t.interrupt();
  }

  public JobLog log() { return log; }
  /** True while the job runs: not ended, and no cancel asked. */
  public boolean isAlive() { return getJobState().getOrdinal() == BJobState.RUNNING; }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }
  /** Start a new, empty log. */
  public void resetLog() { log.clear(); }

  /** Waits up to the given milliseconds for the job to end; true if it has. */
  public boolean join(long millis) throws InterruptedException
  {
    Thread t = thread;
    if (t != null) t.join(millis);
    return getJobState().isComplete();
  }

  /** Ends the job in the given state, keeping the first end state set. */
  protected synchronized void complete(BJobState state)
  {
    if (getJobState().isComplete()) return;
    set(jobState, state, null);
    set(endTime, BAbsTime.now(), null);
  }

  private final JobLog log = new JobLog();
  private volatile Thread thread;

  /** The job's log, encoded (JobLog.decode reads it). */
  public javax.baja.sys.BString readLog() { return javax.baja.sys.BString.make(log.encode()); }

  /** When the job's lease runs out (clock ticks); -1 while it is leased for ever (as a local job is). */
  public long getLeaseExpiration() { return -1L; }
}
