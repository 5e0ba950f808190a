// Stand-in for the BACnet driver's device object of a device: its identity as the device reports it (javax.baja.bacnet.config).
package javax.baja.bacnet.config;

import javax.baja.bacnet.BBacnetObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDeviceObject extends BBacnetObject
{
  public static final Property vendorName = newProperty(0, "", null);
  public static final Property modelName = newProperty(0, "", null);
  public static final Property firmwareRevision = newProperty(0, "", null);
  public static final Property applicationSoftwareVersion = newProperty(0, "", null);
  public static final Property maxAPDULengthAccepted = newProperty(0, 1476, null);
  public static final Property segmentationSupported = newProperty(0, 3, null);
  public static final Property protocolServicesSupported = newProperty(0, javax.baja.bacnet.datatypes.BBacnetBitString.DEFAULT, null);
  public void setProtocolServicesSupported(javax.baja.bacnet.datatypes.BBacnetBitString v) { set(protocolServicesSupported, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceObject.class);
}

