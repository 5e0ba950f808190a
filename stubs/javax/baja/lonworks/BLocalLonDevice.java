// Stand-in for the LonWorks driver framework's local device: the station's own node on the network (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BLocalLonDevice extends BLonDevice
{
  public BSubnetNode getSubnetNodeAddress() { return getDeviceData().getSubnetNodeId(); }
  public BNeuronId getNeuronIdAddress() { return getDeviceData().getNeuronId(); }

  /** The fault cause follows the network's. */
  public void updateFaultCause()
  {
    javax.baja.driver.BDeviceNetwork n = getNetwork();
    if (n != null && n.getStatus().isFault()) setFaultCause(n.getFaultCause());
  }

  /** Hooks the network calls as the local node's data change. */
  public void forceStart() {}
  public void updateDomainTable() {}
  public void deviceDataChanged(Property prop, Context context) {}
  public void updateNodeState() {}
  public void bindComplete() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalLonDevice.class);
}

