// Stand-in for the BACnet driver's device: its object id, address and the services it supports; pinging reads its object name (javax.baja.bacnet).
package javax.baja.bacnet;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDevice extends BDevice
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property address = newProperty(0, new BBacnetAddress(), null);
  public BBacnetAddress getAddress() { return (BBacnetAddress)get(address); }
  public void setAddress(BBacnetAddress v) { set(address, v, null); }

  /** The services supported, as a string of 0 and 1, bit 0 first. */
  public static final Property servicesSupported = newProperty(0, "", null);
  public String getServicesSupported() { return getString(servicesSupported); }
  public void setServicesSupported(String v) { setString(servicesSupported, v, null); }

  public static final Property characterSet = newProperty(0, javax.baja.bacnet.enums.BCharacterSetEncoding.iso10646_UTF8, null);
  public javax.baja.bacnet.enums.BCharacterSetEncoding getCharacterSet() { return (javax.baja.bacnet.enums.BCharacterSetEncoding)get(characterSet); }

  public static final Property useCov = newProperty(0, false, null);
  public static final Property useCovProperty = newProperty(0, false, null);
  public static final Property maxCovSubscriptions = newProperty(0, 0, null);
  public static final Property covSubscriptions = newProperty(javax.baja.sys.Flags.READONLY, 0, null);
  public static final Property pollFrequency = newProperty(0, javax.baja.driver.util.BPollFrequency.normal, null);

  public static final Property config = newProperty(0, new javax.baja.bacnet.config.BBacnetConfigDeviceExt(), null);
  public javax.baja.bacnet.config.BBacnetConfigDeviceExt getConfig() { return (javax.baja.bacnet.config.BBacnetConfigDeviceExt)get(config); }
  public void setConfig(javax.baja.bacnet.config.BBacnetConfigDeviceExt v) { set(config, v, null); }

  public static final Property trendLogs = newProperty(0, new com.tridium.bacnet.history.BBacnetHistoryDeviceExt(), null);
  public com.tridium.bacnet.history.BBacnetHistoryDeviceExt getTrendLogs() { return (com.tridium.bacnet.history.BBacnetHistoryDeviceExt)get(trendLogs); }
  public void setTrendLogs(com.tridium.bacnet.history.BBacnetHistoryDeviceExt v) { set(trendLogs, v, null); }

  public boolean isServiceSupported(String service)
  {
    return isServiceSupported(javax.baja.bacnet.util.BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", service));
  }

  public boolean isServiceSupported(int bit)
  {
    String s = getServicesSupported();
    return bit >= 0 && bit < s.length() && s.charAt(bit) == '1';
  }

  public Type getNetworkType() { return BBacnetNetwork.TYPE; }

  /** What the device's object type list says of a property (null for one it does not list). */
  public javax.baja.bacnet.util.PropertyInfo getPropertyInfo(int objectType, int propertyId)
  {
    return com.tridium.bacnet.ObjectTypeList.getInstance().getPropertyInfo(objectType, propertyId);
  }

  public BBacnetNetwork bacnetNetwork() { return (BBacnetNetwork)getNetwork(); }

  /** Reads the device's object name (property 77) from the device. */
  public void doPing() throws Exception
  {
    try
    {
      bacnetNetwork().getClient().readProperty(getAddress(), getObjectId(), javax.baja.bacnet.BacnetConst.OBJECT_NAME);
      pingOk();
    }
    catch (Exception e)
    {
      pingFail(e.getMessage());
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDevice.class);
}

