// Stand-in for the BACnet driver's recipient process: a recipient (device or address) and its process identifier (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetRecipientProcess extends BStruct
{
  public static final Property recipient = newProperty(0, "", null);
  public static final Property processIdentifier = newProperty(0, 0L, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRecipientProcess.class);
}

