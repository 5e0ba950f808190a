// Stand-in for the metering-bus driver's discovered history of a meter (a history import to add) (com.tridium.mbus.learn.BMbusHistoryImportEntry).
package com.tridium.mbus.learn;

import com.tridium.mbus.enums.BMbusFunction;
import com.tridium.mbus.enums.BMbusNumberType;
import com.tridium.mbus.enums.BMbusOrthogonalDescription;
import com.tridium.mbus.enums.BMbusUnit;
import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusHistoryImportEntry extends javax.baja.sys.BComponent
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
  public static final Property historyId = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }
  public static final Property manuSpecDefElementOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getManuSpecDefElementOrd() { return (BOrd)get(manuSpecDefElementOrd); }
  public void setManuSpecDefElementOrd(BOrd v) { set(manuSpecDefElementOrd, v, null); }

  /** True when the component is the import of this data record's history. */
  public boolean is(javax.baja.sys.BComponent c)
  {
    if (!(c instanceof com.tridium.mbus.history.BMbusHistoryImport)) return false;
    com.tridium.mbus.history.BMbusHistoryImport h = (com.tridium.mbus.history.BMbusHistoryImport)c;
    return h.getRecordNumber() == getRecordNumber() && h.getMessageSlotNumber() == getMessageSlotNumber()
      && h.getStorageNumber() == getStorageNumber() && h.getDeviceMode() == getDeviceMode();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusHistoryImportEntry.class);
}
