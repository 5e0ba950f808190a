// Stand-in for the batch job module's device network job (javax.baja.batchJob.driver): a batch job
// on a device network (found through its ord) and the devices named by their batch ids.
package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BValueList;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceNetworkJob extends BBatchJob
{
  public static final Property networkOrd = newProperty(1, BOrd.NULL, null);
  public BOrd getNetworkOrd() { return (BOrd)get(networkOrd); }
  public void setNetworkOrd(BOrd v) { set(networkOrd, v, null); }

  public static final Property devicesToProcess = newProperty(0, BValueList.DEFAULT, null);
  public BValueList getDevicesToProcess() { return (BValueList)get(devicesToProcess); }
  public void setDevicesToProcess(BValueList v) { set(devicesToProcess, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetworkJob.class);

  public BDeviceNetworkJob() {}
  public BDeviceNetworkJob(BOrd networkOrd) { setNetworkOrd(networkOrd); }

  public BDeviceNetwork getNetwork() { return (BDeviceNetwork)getNetworkOrd().get(); }

  public javax.baja.batchJob.BatchJobOp makeOp(javax.baja.sys.Context cx) { return new DeviceNetworkJobOp(cx); }

  /** The network's devices that the job names (those it has). */
  public BDevice[] getDevices()
  {
    BDeviceNetwork network = getNetwork();
    BNetworkBatchAgent agent = BNetworkBatchAgent.forNetwork(network);
    List<BDevice> list = new ArrayList<>();
    BValueList ids = getDevicesToProcess();
    for (int i = 0; i < ids.size(); i++)
    {
      BDevice d = agent.getBatchDevice(network, (BSimple)ids.getValue(i));
      if (d != null) list.add(d);
    }
    return list.toArray(new BDevice[0]);
  }
}
