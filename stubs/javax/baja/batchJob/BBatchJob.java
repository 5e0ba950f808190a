// Stand-in for the batch job module's batch job (javax.baja.batchJob): a job of stages (its child
// stages, run in order) that the batch job service keeps; it succeeds when no step failed.
package javax.baja.batchJob;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJob extends BJob
{
  public static final Property alertOnStepFailure = newProperty(0, false, null);
  public boolean getAlertOnStepFailure() { return getBoolean(alertOnStepFailure); }
  public void setAlertOnStepFailure(boolean v) { setBoolean(alertOnStepFailure, v, null); }

  public static final Property alertOnJobSuccess = newProperty(0, false, null);
  public boolean getAlertOnJobSuccess() { return getBoolean(alertOnJobSuccess); }
  public void setAlertOnJobSuccess(boolean v) { setBoolean(alertOnJobSuccess, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJob.class);

  public BJobStage getStage(String name)
  {
    for (BJobStage s : getStages()) if (s.getStageName().equals(name)) return s;
    return null;
  }

  public BJobStage[] getStages() { return getChildren(BJobStage.class); }

  public void addStage(BJobStage stage) { add(stage.getStageName().isEmpty() ? "stage?" : stage.getStageName(), stage); }

  /** The operation that one run of the job goes through. */
  public BatchJobOp makeOp(Context cx) { return new BatchJobOp(cx); }

  /** Batch jobs are kept by the batch job service. */
  protected BComponent getJobContainer() { return getService(); }

  public BBatchJobService getService()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BBatchJobService) return (BBatchJobService)p;
    return (BBatchJobService)Sys.getService(BBatchJobService.TYPE);
  }

  /** Throws a JobCancelException once a cancel was asked. */
  public void checkCanceled()
  {
    if (getJobState() == BJobState.canceling || getJobState() == BJobState.canceled) throw new JobCancelException();
  }

  public void doRun(Context cx) throws Exception
  {
    BatchJobOp op = makeOp(cx);
    BBatchJobService svc = getService();
    boolean ok = true;
    try
    {
      for (BJobStage stage : getStages())
      {
        checkCanceled();
        if (!stage.run(svc, op)) ok = false;
      }
    }
    finally
    {
      for (BJobStage stage : getStages()) stage.jobComplete(op);
      jobComplete(op);
    }
    if (getJobState() == BJobState.canceling) complete(BJobState.canceled);
    else if (ok) success();
    else complete(BJobState.failed);
  }

  /** Called once the job's stages have run. */
  protected void jobComplete(BatchJobOp op) {}
}
