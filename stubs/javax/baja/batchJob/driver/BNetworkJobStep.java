// Stand-in for the batch job module's network job step (javax.baja.batchJob.driver): a step run
// once on the job's network and all its devices.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStep;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkJobStep extends BJobStep
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkJobStep.class);

  protected abstract void doRun(BBatchJobService svc, BNetworkStepDetails details, BDeviceNetwork network, BDevice[] devices, DeviceNetworkJobOp op) throws Exception;

  /** Runs the step: its details end in success, failure or cancel. */
  public BNetworkStepDetails run(BBatchJobService svc, BDeviceNetwork network, BDevice[] devices, DeviceNetworkJobOp op)
  {
    BNetworkStepDetails details = new BNetworkStepDetails(this);
    add("details?", details);
    details.begin();
    try
    {
      doRun(svc, details, network, devices, op);
      details.success();
    }
    catch (JobCancelException e)
    {
      details.cancel();
    }
    catch (Throwable e)
    {
      details.failed(e);
      details.complete(BJobState.failed);
    }
    return details;
  }
}
