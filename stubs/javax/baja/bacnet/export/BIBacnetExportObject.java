// Stand-in for the BACnet driver's exported object interface: a station component served as a BACnet object (javax.baja.bacnet.export).
package javax.baja.bacnet.export;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBacnetExportObject extends BInterface
{
  BBacnetObjectIdentifier getObjectId();

  Type TYPE = Sys.loadType(BIBacnetExportObject.class);
}

