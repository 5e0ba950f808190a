// Stand-in for the batch job module's network job stage (javax.baja.batchJob.driver): runs its
// network steps in order on the job's network and devices, stopping at the first that fails.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.job.BJobState;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkJobStage extends javax.baja.batchJob.BJobStage
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkJobStage.class);

  public BNetworkJobStage() {}
  public BNetworkJobStage(String name) { super(name); }

  public boolean run(BBatchJobService svc, BatchJobOp op) throws Exception
  {
    BDeviceNetworkJob job = (BDeviceNetworkJob)getJob();
    DeviceNetworkJobOp dop = (DeviceNetworkJobOp)op;
    for (BNetworkJobStep step : getSteps().getChildren(BNetworkJobStep.class))
    {
      job.checkCanceled();
      step.prepareStep(job.getNetwork());
      if (step.run(svc, job.getNetwork(), job.getDevices(), dop).getState() != BJobState.success) return false;
    }
    return true;
  }
}
