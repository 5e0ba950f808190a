// Stand-in for the metering-bus driver's discovered meter (a device to add) (com.tridium.mbus.learn.BMbusDeviceEntry).
package com.tridium.mbus.learn;

import com.tridium.mbus.enums.BMbusAddressMode;
import com.tridium.mbus.enums.BMbusBaudRate;
import com.tridium.mbus.enums.BMbusDeviceTypeId;
import com.tridium.mbus.jobs.BMbusTxRxProfile;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusDeviceEntry extends javax.baja.sys.BComponent
{
  public static final Property primaryAddress = newProperty(0, 0, null);
  public int getPrimaryAddress() { return getInt(primaryAddress); }
  public void setPrimaryAddress(int v) { setInt(primaryAddress, v, null); }
  public static final Property secondaryAddress = newProperty(0, "", null);
  public String getSecondaryAddress() { return getString(secondaryAddress); }
  public void setSecondaryAddress(String v) { setString(secondaryAddress, v, null); }
  public static final Property addressMode = newProperty(0, BMbusAddressMode.primary, null);
  public BMbusAddressMode getAddressMode() { return (BMbusAddressMode)get(addressMode); }
  public void setAddressMode(BMbusAddressMode v) { set(addressMode, v, null); }
  public static final Property cycleQuantity = newProperty(0, 0, null);
  public int getCycleQuantity() { return getInt(cycleQuantity); }
  public void setCycleQuantity(int v) { setInt(cycleQuantity, v, null); }
  public static final Property resetRequired = newProperty(0, false, null);
  public boolean getResetRequired() { return getBoolean(resetRequired); }
  public void setResetRequired(boolean v) { setBoolean(resetRequired, v, null); }
  public static final Property fcBitState = newProperty(0, false, null);
  public boolean getFcBitState() { return getBoolean(fcBitState); }
  public void setFcBitState(boolean v) { setBoolean(fcBitState, v, null); }
  public static final Property fcBitInUse = newProperty(0, false, null);
  public boolean getFcBitInUse() { return getBoolean(fcBitInUse); }
  public void setFcBitInUse(boolean v) { setBoolean(fcBitInUse, v, null); }
  public static final Property identNumber = newProperty(0, "", null);
  public String getIdentNumber() { return getString(identNumber); }
  public void setIdentNumber(String v) { setString(identNumber, v, null); }
  public static final Property manufacturer = newProperty(0, "", null);
  public String getManufacturer() { return getString(manufacturer); }
  public void setManufacturer(String v) { setString(manufacturer, v, null); }
  public static final Property versionNumber = newProperty(0, 0, null);
  public int getVersionNumber() { return getInt(versionNumber); }
  public void setVersionNumber(int v) { setInt(versionNumber, v, null); }
  public static final Property deviceTypeId = newProperty(0, BMbusDeviceTypeId.reserved, null);
  public BMbusDeviceTypeId getDeviceTypeId() { return (BMbusDeviceTypeId)get(deviceTypeId); }
  public void setDeviceTypeId(BMbusDeviceTypeId v) { set(deviceTypeId, v, null); }
  public static final Property modelName = newProperty(0, "", null);
  public String getModelName() { return getString(modelName); }
  public void setModelName(String v) { setString(modelName, v, null); }
  public static final Property baudRate = newProperty(0, BMbusBaudRate.baud2400, null);
  public BMbusBaudRate getBaudRate() { return (BMbusBaudRate)get(baudRate); }
  public void setBaudRate(BMbusBaudRate v) { set(baudRate, v, null); }
  public static final Property txRxMbusConfig = newProperty(0, new BMbusTxRxProfile(), null);
  public BMbusTxRxProfile getTxRxMbusConfig() { return (BMbusTxRxProfile)get(txRxMbusConfig); }
  public void setTxRxMbusConfig(BMbusTxRxProfile v) { set(txRxMbusConfig, v, null); }

  /** True when the component is the device of this meter: the same addresses. */
  public boolean is(javax.baja.sys.BComponent c)
  {
    if (!(c instanceof com.tridium.mbus.BMbusDevice)) return false;
    com.tridium.mbus.BMbusDevice d = (com.tridium.mbus.BMbusDevice)c;
    return d.getPrimaryAddress() == getPrimaryAddress() && d.getSecondaryAddress().equals(getSecondaryAddress());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusDeviceEntry.class);
}
