// Stand-in for the BACnet driver's data type interface: a value that encodes to ASN.1 (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBacnetDataType extends BInterface
{
  Type TYPE = Sys.loadType(BIBacnetDataType.class);
}

