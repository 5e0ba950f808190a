// Stand-in for the LonWorks driver framework's network: its local device, comm (made by its comm config) and network management data (javax.baja.lonworks).
package javax.baja.lonworks;

import java.util.logging.Logger;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BLonCommConfig;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.lonworks.loncomm.NLonComm;

public class BLonNetwork extends BDeviceNetwork
{
  public static final Property lonCommConfig = newProperty(0, new BLonCommConfig(), null);
  public BLonCommConfig getLonCommConfig() { return (BLonCommConfig)get(lonCommConfig); }
  public void setLonCommConfig(BLonCommConfig v) { set(lonCommConfig, v, null); }

  public Type getDeviceType() { return BLonDevice.TYPE; }
  public Type getDeviceFolderType() { return javax.baja.driver.BDeviceFolder.TYPE; }

  /** The name the network's logs go under. */
  public String getLogName() { return "lonworks." + (getName() == null ? "network" : getName()); }
  public Logger getLogger() { return Logger.getLogger(getLogName()); }

  /** The local device: the first child of that type. */
  public BLocalLonDevice getLocalLonDevice()
  {
    BLocalLonDevice[] d = getChildren(BLocalLonDevice.class);
    return d.length == 0 ? null : d[0];
  }

  public synchronized NLonComm lonComm()
  {
    if (comm == null) comm = new NLonComm(this);
    return comm;
  }

  /** The network management data: the domain the network's devices are in. */
  public LonNetmgmt getLonNetmgmt() { return netmgmt; }

  public static class LonNetmgmt
  {
    public BDomainId getDomainId() { return domainId; }
    public void setDomainId(BDomainId id) { domainId = id; }
    private BDomainId domainId = BDomainId.DEFAULT;
  }

  /** Where the devices' addresses are kept. */
  public AddressManager addressManager() { return addresses; }

  public static class AddressManager
  {
    public void registerLonDevice(BLonDevice device) { devices.add(device); }
    public java.util.List<BLonDevice> getDevices() { return devices; }
    private final java.util.List<BLonDevice> devices = new java.util.concurrent.CopyOnWriteArrayList<>();
  }

  /** The receiver of unsolicited network messages (service pin and the like). */
  public Object netMessageReceiver() { return this; }

  public boolean isServiceRunning() { return serviceRunning; }

  /** The network's service part started: its comm runs. */
  public void serviceStarted()
  {
    serviceRunning = true;
    try
    {
      lonComm().start();
    }
    catch (Exception e)
    {
      configFail("comm failed to start: " + e);
    }
  }

  /** A started network runs its comm (its link layer starts, or faults the network). */
  public void started() throws Exception
  {
    super.started();
    if (!isFatalFault()) serviceStarted();
  }

  public void stopped() throws Exception
  {
    serviceRunning = false;
    if (comm != null) comm.stop();
    super.stopped();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonNetwork.class);

  private NLonComm comm;
  private final LonNetmgmt netmgmt = new LonNetmgmt();
  private final AddressManager addresses = new AddressManager();
  private volatile boolean serviceRunning;
}

