// Stand-in for the BACnet driver's device object reference: an object, and the device that holds it (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDeviceObjectReference extends BStruct
{
  public static final Property deviceId = newProperty(0, BBacnetObjectIdentifier.make(8, 4194303), null);
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);

  public BBacnetDeviceObjectReference() {}
  /** An object of this station's own device. */
  public BBacnetDeviceObjectReference(BBacnetObjectIdentifier objectId)
  {
    set(BBacnetDeviceObjectReference.objectId, objectId, null);
  }

  public BBacnetDeviceObjectReference(BBacnetObjectIdentifier deviceId, BBacnetObjectIdentifier objectId)
  {
    set(BBacnetDeviceObjectReference.deviceId, deviceId, null);
    set(BBacnetDeviceObjectReference.objectId, objectId, null);
  }

  public BBacnetObjectIdentifier getDeviceId() { return (BBacnetObjectIdentifier)get(deviceId); }
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceObjectReference.class);
}

