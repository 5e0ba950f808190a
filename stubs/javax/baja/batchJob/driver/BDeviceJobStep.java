// Stand-in for the batch job module's device job step (javax.baja.batchJob.driver): a step that a
// for-each-device stage runs on each device of the job, keeping one details child per device.
package javax.baja.batchJob.driver;

import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceJobStep extends BJobStep
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobStep.class);

  /** The step's work on one device; it may end the details itself, else they end in success. */
  protected abstract void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception;

  /** New details of the step's run on the device, kept under the step. */
  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    BDeviceStepDetails d = new BDeviceStepDetails(device, this);
    add(SlotPath.escape(d.getDeviceId().toString()), d);
    return d;
  }

  /** Runs the step on the device: its details end in success, failure or cancel. */
  public BDeviceStepDetails run(BBatchJobService svc, BDevice device, DeviceNetworkJobOp op)
  {
    BDeviceStepDetails details = makeDetails(device);
    details.begin();
    try
    {
      doRun(svc, details, device, op);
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
    finally
    {
      deviceJobStepComplete(details, op);
    }
    return details;
  }

  /** Throws a JobCancelException when the job was asked to cancel. */
  public void checkCanceled(BDevice device) { checkCanceled(); }

  /** Called when the step's run on a device has ended. */
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op) {}

  /** Called once the whole job has run. */
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op) {}

  public void jobComplete(BatchJobOp op) { if (op instanceof DeviceNetworkJobOp) deviceNetworkJobComplete((DeviceNetworkJobOp)op); }

  /** The devices the step must not run on while it runs on this one (none by default). */
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice device, Set<BDevice> allDevices, DeviceNetworkJobOp op)
  {
    return Collections.emptySet();
  }
}
