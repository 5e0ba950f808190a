// Stand-in for the framework's simple job (javax.baja.job): the subclass writes run(); the job
// ends in success when run() returns, failed when it throws or calls failed(), canceled when
// cancelled.
package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSimpleJob extends BJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);

  public abstract void run(Context cx) throws Exception;

  /** Runs run() and ends the job by how it returns; throws nothing checked. */
  public void doRun(Context cx)
  {
    try
    {
      run(cx);
      if (getJobState().getOrdinal() == BJobState.CANCELING) complete(BJobState.canceled);
      else complete(BJobState.success);
    }
    catch (Throwable e)
    {
      if (!isAlive()) { complete(BJobState.canceled); return; }
      failed(e);
    }
  }

  public void doCancel(Context cx) { doCancel(); }

  /** False once the job is cancelled or has ended. */
  public boolean isAlive() { return getJobState().getOrdinal() == BJobState.RUNNING; }

  /** Ends the job as failed, with the cause in its log. */
  public void failed(Throwable cause)
  {
    log().failed(String.valueOf(cause.getMessage()), cause);
    complete(BJobState.failed);
  }

  public void progress(int percent) { setProgress(percent); }

  /** Progress of step i of n, scaled into the range [from, to] percent. */
  public void progress(int i, int n, int from, int to) { setProgress(n <= 0 ? to : from + (to - from) * i / n); }

  /** Throws (ending the job canceled) when a cancel was asked; the text goes to the log. */
  public void checkCancel(String text)
  {
    if (getJobState().getOrdinal() == BJobState.CANCELING)
    {
      log().message(text);
      throw new JobCancelException();
    }
  }

  /** run() stops early because the job was cancelled: the job ends canceled when run() returns. */
  public void canceled() { setJobState(BJobState.canceling); }
}
