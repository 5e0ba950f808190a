// Stand-in for the BACnet driver's config extension of a device: the device's objects as components (javax.baja.bacnet.config).
package javax.baja.bacnet.config;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.job.BBacnetDiscoverConfigJob;

public class BBacnetConfigDeviceExt extends BDeviceExt implements BIBacnetConfigFolder
{
  public static final Property deviceObject = newProperty(0, new BBacnetDeviceObject(), null);
  public BBacnetDeviceObject getDeviceObject() { return (BBacnetDeviceObject)get(deviceObject); }

  public BBacnetConfigDeviceExt getConfig() { return this; }

  /** The object types a discovered object may be added as: "object type;type spec" lines joined by ';'. */
  public BString getConfigTypes() { return BString.make("bacnet:BacnetObject"); }

  /** Reads the device's object list. */
  public BOrd submitConfigDiscoveryJob() { return new BBacnetDiscoverConfigJob((BBacnetDevice)getDevice()).submit(null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetConfigDeviceExt.class);
}

