// Stand-in for the LonWorks driver framework's device: a node with its device data (addresses, neuron id, state) (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.driver.BDevice;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BLonDevice extends BDevice
{
  public static final Property deviceData = newProperty(0, new BDeviceData(), null);
  public BDeviceData getDeviceData() { return (BDeviceData)get(deviceData); }
  public void setDeviceData(BDeviceData v) { set(deviceData, v, null); }

  public Type getNetworkType() { return BLonNetwork.TYPE; }

  public BLonNetwork lonNetwork() { return (BLonNetwork)getNetwork(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonDevice.class);
}

