// Stand-in for the BACnet driver's recipient: a device (by object id) or an address (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetRecipient extends BStruct
{
  public static final Property choice = newProperty(0, 0, null);
  public static final Property device = newProperty(0, BBacnetObjectIdentifier.make(8, 0), null);
  public static final Property address = newProperty(0, new BBacnetAddress(), null);

  /** 0 a device, 1 an address. */
  public int getChoice() { return getInt(choice); }
  public BBacnetObjectIdentifier getDevice() { return (BBacnetObjectIdentifier)get(device); }
  public BBacnetAddress getAddress() { return (BBacnetAddress)get(address); }

  public String toString(Context cx) { return getChoice() == 0 ? "device " + getDevice() : "address " + getAddress().toString(cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRecipient.class);
}

