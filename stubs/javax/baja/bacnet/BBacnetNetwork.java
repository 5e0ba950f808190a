// Stand-in for the BACnet driver's network: its devices by object id, its comm stack, the client that sends requests to devices (over UDP on this machine) and the server side that takes their events; device manager jobs are submitted through it (javax.baja.bacnet).
package javax.baja.bacnet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.client.BacnetClient;
import com.tridium.bacnet.stack.server.BacnetServer;

public class BBacnetNetwork extends BDeviceNetwork
{
  public static final Property bacnetComm = newProperty(0, new BBacnetStack(), null);
  public BBacnetStack getBacnetComm() { return (BBacnetStack)get(bacnetComm); }

  /** The station's own BACnet device (the subclass's localDevice property). */
  public javax.baja.bacnet.export.BLocalBacnetDevice getLocalDevice() { return (javax.baja.bacnet.export.BLocalBacnetDevice)get("localDevice"); }

  /** True for an advanced workstation network. */
  public boolean isAws() { return false; }

  /** Submits a device manager job for the config; the job's ord (null when none fits). */
  public static final Action submitDeviceManagerJob = newAction(0, null);
  public BOrd submitDeviceManagerJob(BValue config) { return (BOrd)invoke(submitDeviceManagerJob, config, null); }

  /** The base network knows no device manager job. */
  public BOrd doSubmitDeviceManagerJob(BValue arg, Context cx) { return null; }

  public Type getDeviceType() { return BBacnetDevice.TYPE; }
  public Type getDeviceFolderType() { return BBacnetDeviceFolder.TYPE; }

  public Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "bacnet"); }

  public void registerDevice(BBacnetDevice device) { devices.put(device.getObjectId(), device); }

  /** The device with the object id: registered, or found under the network. */
  public BBacnetDevice lookupDeviceById(BBacnetObjectIdentifier id)
  {
    BBacnetDevice d = devices.get(id);
    if (d != null) return d;
    return find(this, id);
  }

  private static BBacnetDevice find(BComponent c, BBacnetObjectIdentifier id)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BBacnetDevice && ((BBacnetDevice)kid).getObjectId().equals(id)) return (BBacnetDevice)kid;
      BBacnetDevice d = find(kid, id);
      if (d != null) return d;
    }
    return null;
  }

  public BacnetClient getClient() { return client; }
  public BacnetServer getServer() { return server; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);

  private final Map<BBacnetObjectIdentifier, BBacnetDevice> devices = new ConcurrentHashMap<>();
  private final BacnetClient client = new BacnetClient();
  private final BacnetServer server = new BacnetServer();
}

