// Stand-in for the batch job module's network batch agent (javax.baja.batchJob.driver): the agent
// on a device network type that maps the ids of a batch job's devices to the network's devices.
package javax.baja.batchJob.driver;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.BIAgent;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkBatchAgent extends BSingleton implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkBatchAgent.class);

  public BSimple getBatchDeviceId(BDevice device) { return BString.make(device.getName()); }
  public BDevice getBatchDevice(BDeviceNetwork network, BSimple deviceId) { return (BDevice)network.get(deviceId.toString()); }
  public BDeviceNetwork getDeviceNetwork(BDevice device) { return device.getNetwork(); }
  public BDevice[] listBatchDevices(BDeviceNetwork network) { return network.getDevices(); }
  public boolean isBatchDevice(BDevice device) { return true; }

  /** The batch agent of the network's type (one of its agents), else the plain one. */
  public static BNetworkBatchAgent forNetwork(BDeviceNetwork network)
  {
    for (AgentInfo a : Sys.getRegistry().getAgents(network.getType().getTypeInfo()).list())
    {
      if (a.getAgentType() != null && a.getAgentType().getType().is(TYPE)) return (BNetworkBatchAgent)a.getInstance();
    }
    return PLAIN;
  }
  private static final BNetworkBatchAgent PLAIN = new BNetworkBatchAgent() {};
}
