// Stand-in for the BACnet driver's config folder interface: a folder of a device's objects (javax.baja.bacnet.config).
package javax.baja.bacnet.config;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBacnetConfigFolder extends BInterface
{
  BBacnetConfigDeviceExt getConfig();

  Type TYPE = Sys.loadType(BIBacnetConfigFolder.class);
}

