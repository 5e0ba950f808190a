// Stand-in for the batch job module's for-each-device stage (javax.baja.batchJob.driver): runs its
// steps on each device of the job, the devices side by side (one thread each), each device its
// steps in order; a device stops at its first step that fails, the others go on.
package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BForEachDeviceStage extends javax.baja.batchJob.BJobStage
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForEachDeviceStage.class);

  public BForEachDeviceStage() {}
  public BForEachDeviceStage(String name) { super(name); }

  /** The job's devices that its network has. */
  public BDevice[] getDevices() { return ((BDeviceNetworkJob)getJob()).getDevices(); }

  /** The steps to run on each device, in order. */
  protected BDeviceJobStep[] getCombinedSteps(DeviceNetworkJobOp op) { return getSteps().getChildren(BDeviceJobStep.class); }

  /** Whether the step may run on the device (the device's security state allows it). */
  public boolean canPassDefaultCheck(BDevice device, BDeviceJobStep step) { return true; }

  public BJobState getDeviceState(BValue deviceId) { return states.getOrDefault(deviceId.toString(), BJobState.unknown); }
  public void setDeviceState(BValue deviceId, BJobState state) { states.put(deviceId.toString(), state); }

  public boolean run(BBatchJobService svc, BatchJobOp opIn) throws Exception
  {
    BDeviceNetworkJob job = (BDeviceNetworkJob)getJob();
    DeviceNetworkJobOp op = (DeviceNetworkJobOp)opIn;
    BDeviceNetwork network = job.getNetwork();
    BNetworkBatchAgent agent = BNetworkBatchAgent.forNetwork(network);
    boolean ok = true;

    BValueList ids = job.getDevicesToProcess();
    List<BDevice> devices = new ArrayList<>();
    for (int i = 0; i < ids.size(); i++)
    {
      BDevice d = agent.getBatchDevice(network, (BSimple)ids.getValue(i));
      if (d == null)
      {
        job.log().failed("device not found: " + ids.getValue(i));
        setDeviceState(ids.getValue(i), BJobState.failed);
        ok = false;
      }
      else devices.add(d);
    }

    BDeviceJobStep[] steps = getCombinedSteps(op);
    for (BDeviceJobStep step : steps) step.prepareStep(network);

    boolean[] results = new boolean[devices.size()];
    List<Thread> threads = new ArrayList<>();
    for (int i = 0; i < devices.size(); i++)
    {
      final int n = i;
      final BDevice device = devices.get(i);
      Thread t = new Thread(() -> results[n] = runDevice(svc, agent, device, steps, op), "BatchJob:" + device.getName());
      t.setDaemon(true);
      threads.add(t);
      t.start();
    }
    for (Thread t : threads) t.join();
    for (boolean r : results) ok &= r;
    return ok;
  }

  private boolean runDevice(BBatchJobService svc, BNetworkBatchAgent agent, BDevice device, BDeviceJobStep[] steps, DeviceNetworkJobOp op)
  {
    BSimple id = agent.getBatchDeviceId(device);
    setDeviceState(id, BJobState.running);
    BJobState state = BJobState.success;
    for (BDeviceJobStep step : steps)
    {
      try { getJob().checkCanceled(); }
      catch (JobCancelException e) { state = BJobState.canceled; break; }
      if (!canPassDefaultCheck(device, step))
      {
        BDeviceStepDetails details = step.makeDetails(device);
        details.begin();
        details.message("refused: the device's security check did not pass");
        details.complete(BJobState.failed);
        step.deviceJobStepComplete(details, op);
        state = BJobState.failed;
        break;
      }
      BJobState s = step.run(svc, device, op).getState();
      if (s != BJobState.success) { state = s; break; }
    }
    setDeviceState(id, state);
    return state == BJobState.success;
  }

  private final Map<String, BJobState> states = new ConcurrentHashMap<>();
}
