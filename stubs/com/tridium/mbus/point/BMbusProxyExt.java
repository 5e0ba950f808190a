// Stand-in for the metering-bus driver's proxy extension: the data record of the meter a point reads; it does no communication (com.tridium.mbus.point.BMbusProxyExt).
package com.tridium.mbus.point;

import com.tridium.mbus.enums.BMbusFunction;
import com.tridium.mbus.enums.BMbusNumberType;
import com.tridium.mbus.enums.BMbusOrthogonalDescription;
import com.tridium.mbus.enums.BMbusUnit;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusProxyExt extends javax.baja.driver.point.BProxyExt
{
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }
  public static final Property orthogonalDescription = newProperty(0, BMbusOrthogonalDescription.none, null);
  public BMbusOrthogonalDescription getOrthogonalDescription() { return (BMbusOrthogonalDescription)get(orthogonalDescription); }
  public void setOrthogonalDescription(BMbusOrthogonalDescription v) { set(orthogonalDescription, v, null); }
  public static final Property function = newProperty(0, BMbusFunction.instantaneous, null);
  public BMbusFunction getFunction() { return (BMbusFunction)get(function); }
  public void setFunction(BMbusFunction v) { set(function, v, null); }
  public static final Property mbusUnit = newProperty(0, BMbusUnit.none, null);
  public BMbusUnit getMbusUnit() { return (BMbusUnit)get(mbusUnit); }
  public void setMbusUnit(BMbusUnit v) { set(mbusUnit, v, null); }
  public static final Property exponent = newProperty(0, 0, null);
  public int getExponent() { return getInt(exponent); }
  public void setExponent(int v) { setInt(exponent, v, null); }
  public static final Property numberType = newProperty(0, BMbusNumberType.numericIp, null);
  public BMbusNumberType getNumberType() { return (BMbusNumberType)get(numberType); }
  public void setNumberType(BMbusNumberType v) { set(numberType, v, null); }
  public static final Property deviceMode = newProperty(0, 0, null);
  public int getDeviceMode() { return getInt(deviceMode); }
  public void setDeviceMode(int v) { setInt(deviceMode, v, null); }
  public static final Property recordNumber = newProperty(0, 0, null);
  public int getRecordNumber() { return getInt(recordNumber); }
  public void setRecordNumber(int v) { setInt(recordNumber, v, null); }
  public static final Property cycleNumber = newProperty(0, 0, null);
  public int getCycleNumber() { return getInt(cycleNumber); }
  public void setCycleNumber(int v) { setInt(cycleNumber, v, null); }
  public static final Property messageSlotNumber = newProperty(0, 0, null);
  public int getMessageSlotNumber() { return getInt(messageSlotNumber); }
  public void setMessageSlotNumber(int v) { setInt(messageSlotNumber, v, null); }
  public static final Property storageNumber = newProperty(0, 0, null);
  public int getStorageNumber() { return getInt(storageNumber); }
  public void setStorageNumber(int v) { setInt(storageNumber, v, null); }

  public Type getDeviceExtType() { return BMbusPointDeviceExt.TYPE; }
  public javax.baja.driver.point.BReadWriteMode getMode() { return javax.baja.driver.point.BReadWriteMode.readonly; }
  public boolean write(javax.baja.sys.Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusProxyExt.class);
}
