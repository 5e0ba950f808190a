// Stand-in for the metering-bus driver's history import: imports the history of a data record kept by a meter; it does no communication (com.tridium.mbus.history.BMbusHistoryImport).
package com.tridium.mbus.history;

import com.tridium.mbus.enums.BMbusFunction;
import com.tridium.mbus.enums.BMbusNumberType;
import com.tridium.mbus.enums.BMbusOrthogonalDescription;
import com.tridium.mbus.enums.BMbusUnit;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusHistoryImport extends javax.baja.driver.history.BHistoryImport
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
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }
  public static final Property manuSpecDefElementOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getManuSpecDefElementOrd() { return (BOrd)get(manuSpecDefElementOrd); }
  public void setManuSpecDefElementOrd(BOrd v) { set(manuSpecDefElementOrd, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusHistoryImport.class);
}
