// Stand-in for the BACnet driver's discovered device: what a device answered to Who-Is and the reads of its device object (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.BComponent;
import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryDevice extends BComponent
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }
  public static final Property address = newProperty(0, new BBacnetAddress(), null);
  public BBacnetAddress getAddress() { return (BBacnetAddress)get(address); }
  public void setAddress(BBacnetAddress v) { set(address, v, null); }
  public static final Property deviceName = newProperty(0, "", null);
  public String getDeviceName() { return getString(deviceName); }
  public void setDeviceName(String v) { setString(deviceName, v, null); }
  public static final Property vendorName = newProperty(0, "", null);
  public String getVendorName() { return getString(vendorName); }
  public void setVendorName(String v) { setString(vendorName, v, null); }
  public static final Property vendorId = newProperty(0, 0, null);
  public int getVendorId() { return getInt(vendorId); }
  public void setVendorId(int v) { setInt(vendorId, v, null); }
  public static final Property modelName = newProperty(0, "", null);
  public String getModelName() { return getString(modelName); }
  public void setModelName(String v) { setString(modelName, v, null); }
  public static final Property firmwareRevision = newProperty(0, "", null);
  public String getFirmwareRevision() { return getString(firmwareRevision); }
  public void setFirmwareRevision(String v) { setString(firmwareRevision, v, null); }
  public static final Property applicationSoftwareVersion = newProperty(0, "", null);
  public String getApplicationSoftwareVersion() { return getString(applicationSoftwareVersion); }
  public void setApplicationSoftwareVersion(String v) { setString(applicationSoftwareVersion, v, null); }
  public static final Property maxApduLengthAccepted = newProperty(0, 1476, null);
  public int getMaxApduLengthAccepted() { return getInt(maxApduLengthAccepted); }
  public void setMaxApduLengthAccepted(int v) { setInt(maxApduLengthAccepted, v, null); }
  public static final Property segmentationSupported = newProperty(0, 3, null);
  public int getSegmentationSupported() { return getInt(segmentationSupported); }
  public void setSegmentationSupported(int v) { setInt(segmentationSupported, v, null); }
  public static final Property encoding = newProperty(0, 0, null);
  public int getEncoding() { return getInt(encoding); }
  public void setEncoding(int v) { setInt(encoding, v, null); }
  public static final Property servicesSupported = newProperty(0, BBacnetBitString.DEFAULT, null);
  public BBacnetBitString getServicesSupported() { return (BBacnetBitString)get(servicesSupported); }
  public void setServicesSupported(BBacnetBitString v) { set(servicesSupported, v, null); }
  public static final Property listSize = newProperty(0, 0, null);
  public int getListSize() { return getInt(listSize); }
  public void setListSize(int v) { setInt(listSize, v, null); }
  public static final Property duplicate = newProperty(0, false, null);
  public boolean getDuplicate() { return getBoolean(duplicate); }
  public void setDuplicate(boolean v) { setBoolean(duplicate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryDevice.class);
}

