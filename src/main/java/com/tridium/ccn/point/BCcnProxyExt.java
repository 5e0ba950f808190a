/*
 * Proxy extension for CCN control points that finds the PIC, data or FID table above it, caches
 * that table, and uses it for both bookkeeping and polling. Starting adds the point's field index
 * to the table's point arrays once. Stopping removes it, clears the added flag and lowers the
 * table's point-create count by one. Subscribing registers the extension for table polling and
 * unsubscribing unregisters it. The read/write mode and commandability depend on the forceable
 * flag, the kind of table and the control-point type that CcnUtil derives from the point data
 * type.
 */
package com.tridium.ccn.point;

import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnUtil;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnProxyExt extends BBasicProxyExt
  implements CcnMessageConst
{
  /**
   * Slot definitions for the point's field metadata: the first argument is the slot flags and the
   * second the default value. Integer slots default to 0, string slots to empty and boolean slots
   * to false.
   */
  public static final Property fieldIndex = newProperty(0, 0, null);
  public static final Property fieldName = newProperty(0, "", null);
  public static final Property fieldValue = newProperty(0, "", null);
  public static final Property pointDataType = newProperty(1, 0, null); 
  public static final Property dataTypeEnum = newProperty(1, "", null); 
  public static final Property displayType = newProperty(1, false, null); 
  public static final Property displayDigits = newProperty(1, 0, null);
  public static final Property fieldByteCount = newProperty(1, 0, null);
  public static final Property discreteTextOffset = newProperty(1, 0, null);
  public static final Property configFlags = newProperty(1, 0, null);
  public static final Property units = newProperty(1, 0, null);
  public static final Property unitsEnum = newProperty(1, "", null); 
  public static final Property valueBlock = newProperty(1, 0, null);
  public static final Property valueBlockOffset = newProperty(1, 0, null);
  public static final Property fieldStatus = newProperty(1, "", null); 
  public static final Property forceLevel = newProperty(1, "", null); 
  public static final Property loLimit = newProperty(1, "", null); 
  public static final Property hiLimit = newProperty(1, "", null); 
  public static final Property loLimitBlock = newProperty(1, 0, null);
  public static final Property hiLimitBlock = newProperty(1, 0, null);
  public static final Property loLimitBlockOffset = newProperty(1, 0, null);
  public static final Property hiLimitBlockOffset = newProperty(1, 0, null);
  public static final Property variableNo = newProperty(1, 0, null);
  public static final Property description = newProperty(1, "", null); 
  public static final Property forceableFlag = newProperty(1, false, null); 
  public static final Property deviceType = newProperty(0, 0, null);
  public static final Property ctrlSensType = newProperty(0, 0, null);
  public static final Property duplicatePointName = newProperty(4, "", null);
  public static final Property eUC = newProperty(4, "", null);

  public int getFieldIndex() { return getInt(fieldIndex); }
  public void setFieldIndex(int v) { setInt(fieldIndex, v, null); }

  public String getFieldName() { return getString(fieldName); }
  public void setFieldName(String v) { setString(fieldName, v, null); }

  public String getFieldValue() { return getString(fieldValue); }
  public void setFieldValue(String v) { setString(fieldValue, v, null); }

  public int getPointDataType() { return getInt(pointDataType); }
  public void setPointDataType(int v) { setInt(pointDataType, v, null); }

  public String getDataTypeEnum() { return getString(dataTypeEnum); }
  public void setDataTypeEnum(String v) { setString(dataTypeEnum, v, null); }

  public boolean getDisplayType() { return getBoolean(displayType); }
  public void setDisplayType(boolean v) { setBoolean(displayType, v, null); }

  public int getDisplayDigits() { return getInt(displayDigits); }
  public void setDisplayDigits(int v) { setInt(displayDigits, v, null); }

  public int getFieldByteCount() { return getInt(fieldByteCount); }
  public void setFieldByteCount(int v) { setInt(fieldByteCount, v, null); }

  public int getDiscreteTextOffset() { return getInt(discreteTextOffset); }
  public void setDiscreteTextOffset(int v) { setInt(discreteTextOffset, v, null); }

  public int getConfigFlags() { return getInt(configFlags); }
  public void setConfigFlags(int v) { setInt(configFlags, v, null); }

  public int getUnits() { return getInt(units); }
  public void setUnits(int v) { setInt(units, v, null); }

  public String getUnitsEnum() { return getString(unitsEnum); }
  public void setUnitsEnum(String v) { setString(unitsEnum, v, null); }

  public int getValueBlock() { return getInt(valueBlock); }
  public void setValueBlock(int v) { setInt(valueBlock, v, null); }

  public int getValueBlockOffset() { return getInt(valueBlockOffset); }
  public void setValueBlockOffset(int v) { setInt(valueBlockOffset, v, null); }

  public String getFieldStatus() { return getString(fieldStatus); }
  public void setFieldStatus(String v) { setString(fieldStatus, v, null); }

  public String getForceLevel() { return getString(forceLevel); }
  public void setForceLevel(String v) { setString(forceLevel, v, null); }

  public String getLoLimit() { return getString(loLimit); }
  public void setLoLimit(String v) { setString(loLimit, v, null); }

  public String getHiLimit() { return getString(hiLimit); }
  public void setHiLimit(String v) { setString(hiLimit, v, null); }

  public int getLoLimitBlock() { return getInt(loLimitBlock); }
  public void setLoLimitBlock(int v) { setInt(loLimitBlock, v, null); }

  public int getHiLimitBlock() { return getInt(hiLimitBlock); }
  public void setHiLimitBlock(int v) { setInt(hiLimitBlock, v, null); }

  public int getLoLimitBlockOffset() { return getInt(loLimitBlockOffset); }
  public void setLoLimitBlockOffset(int v) { setInt(loLimitBlockOffset, v, null); }

  public int getHiLimitBlockOffset() { return getInt(hiLimitBlockOffset); }
  public void setHiLimitBlockOffset(int v) { setInt(hiLimitBlockOffset, v, null); }

  public int getVariableNo() { return getInt(variableNo); }
  public void setVariableNo(int v) { setInt(variableNo, v, null); }

  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  public boolean getForceableFlag() { return getBoolean(forceableFlag); }
  public void setForceableFlag(boolean v) { setBoolean(forceableFlag, v, null); }

  public int getDeviceType() { return getInt(deviceType); }
  public void setDeviceType(int v) { setInt(deviceType, v, null); }

  public int getCtrlSensType() { return getInt(ctrlSensType); }
  public void setCtrlSensType(int v) { setInt(ctrlSensType, v, null); }

  public String getDuplicatePointName() { return getString(duplicatePointName); }
  public void setDuplicatePointName(String v) { setString(duplicatePointName, v, null); }

  public String getEUC() { return getString(eUC); }
  public void setEUC(String v) { setString(eUC, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnProxyExt.class);

  public BCcnProxyExt()
  {
  }

  public BCcnProxyExt(BCcnPointEntry entry)
  {
    this.entry = entry;
  }

  /**
   * The cast throws ClassCastException if the owning network is not a BCcnNetwork; the device and
   * device-ext getters below behave the same way.
   */
  public final BCcnNetwork getCcnNetwork()
  {
    return (BCcnNetwork)getNetwork();
  }

  public final BCcnDevice getCcnDevice()
  {
    return (BCcnDevice)getDevice();
  }

  public final BCcnPointDeviceExt getCcnPointDeviceExt()
  {
    return (BCcnPointDeviceExt)getDeviceExt();
  }

  /**
   * Ties this proxy to the CCN point device extension, so it is only valid under a
   * BCcnPointDeviceExt.
   */
  @Override
  public Type getDeviceExtType()
  {
    return BCcnPointDeviceExt.TYPE;
  }

  /**
   * Resolves the mode in three stages. A forceable point is writable for control types 1, 2, 5 and
   * 9. A point in a configuration or setpoint table is writable for the same four types, and any
   * other type falls through. Anything else is read-only. Example: control type 5 gives readWrite
   * if forceable, readWrite on a setpoint table, and readonly on any other table.
   */
  public BReadWriteMode getMode()
  {
    int dataType = getPointDataType();
    if (getForceableFlag()) {
      switch (CcnUtil.getControlPointType(dataType))
      {
      case 10:
      case 11:
        return BReadWriteMode.readonly;
      case 1:
      case 2:
        return BReadWriteMode.readWrite;
      case 5:
        return BReadWriteMode.readWrite;

      case 14:
        return BReadWriteMode.readonly;
      case 18:
        return BReadWriteMode.readonly;

      case 9:
        return BReadWriteMode.readWrite;
      }
      return BReadWriteMode.readonly;
    }

    // getTable() returns null when no PIC, data or FID table is above this extension; then only
    // the final switch applies.
    if ((getTable() != null) && ((getTable().isConfigurationType()) || (getTable().isSetpointType())))
    {
      switch (CcnUtil.getControlPointType(dataType))
      {
      case 10:
      case 11:
        return BReadWriteMode.readonly;

      case 14:
        return BReadWriteMode.readonly;
      case 18:
        return BReadWriteMode.readonly;
      case 1:
      case 2:
        return BReadWriteMode.readWrite;
      case 5:
        return BReadWriteMode.readWrite;
      case 9:
        return BReadWriteMode.readWrite;
      }
    }


    // Every case here, including 9 through fall-through, ends in readonly, so a point that reaches
    // this switch is never writable.
    switch (CcnUtil.getControlPointType(dataType))
    {
    case 10:
    case 11:
      return BReadWriteMode.readonly;
    case 1:
    case 2:
      return BReadWriteMode.readonly;
    case 5:
      return BReadWriteMode.readonly;

    case 14:
      return BReadWriteMode.readonly;
    case 18:
      return BReadWriteMode.readonly;

    case 9: 
    }
    return BReadWriteMode.readonly;
  }

  /**
   * Registers with the table's point arrays at most once per start; stop clears the added flag,
   * so a restart after stop re-adds.
   */
  public void started()
    throws Exception
  {
    super.started();
    // The parent start runs first; if the component is not running afterwards, no tuning policy is
    // set and nothing is registered.
    if (!isRunning())
    {
      ccnPointsLog.message("The control point is not running - return");
      return;
    }

    try
    {
      // A failure to set the tuning policy is only logged, so registration in the point arrays
      // still goes ahead.
      setTuningPolicyName("BCcnPointTuningPolicy");
    }
    catch (Exception ex)
    {
      ccnPointsLog.message("Not able to set Point TuningPolicy");
    }

    if (!this.added)
    {
      this.table = getTable();
      // With no table found, added stays false, so a later start tries the lookup and registration
      // again.
      if (this.table == null)
        return;
      this.table.addToPointArrays(this, getFieldIndex());
      this.added = true;
    }
  }

  public void stopped() throws Exception
  {
    try
    {
      // Re-resolves the table only if the cached reference is null; a table cached earlier is
      // reused.
      this.table = getTable();
      if (this.table == null)
        return;
      this.table.removeFromPointArrays(getFieldIndex());
      this.added = false;

      // Each of the three table kinds keeps its own point-create count, and this lowers it by one
      // for the matching kind.
      if ((this.table instanceof BCcnPicTable)) {
        ((BCcnPicTable)this.table).setPointCreateCount(((BCcnPicTable)this.table).getPointCreateCount() - 1);
      }
      else if ((this.table instanceof BCcnDataTable)) {
        ((BCcnDataTable)this.table).setPointCreateCount(((BCcnDataTable)this.table).getPointCreateCount() - 1);
      }
      else if ((this.table instanceof BCcnFidTable)) {
        ((BCcnFidTable)this.table).setPointCreateCount(((BCcnFidTable)this.table).getPointCreateCount() - 1);
      }

      BCcnDevice device = getCcnDevice();
      // Without a device, the method returns before the value is marked out of service and before
      // the parent stop runs.
      if (device == null) {
        return;
      }

      setValueOutOfService(true); 
      super.stopped();
    }
    catch (Exception e) 
    { 
      // Any exception is printed and swallowed, so stopping never propagates a failure to the
      // caller.
      e.printStackTrace(); 
    }
  }

  public void readSubscribed(Context cx)
    throws Exception
  {
    // The parent subscription handling runs before the point is registered for polling by its
    // table.
    super.readSubscribed(cx);
    pollPointsRegister();
  }

  public void readUnsubscribed(Context cx)
    throws Exception
  {
    super.readUnsubscribed(cx);
    pollPointsUnRegister();
  }

  /**
   * The isRegistered guard stops a second subscription from registering the same extension twice
   * with the table. getTable() must return non-null here, or a NullPointerException is thrown.
   */
  public void pollPointsRegister()
  {
    if (this.isRegistered) {
      return;
    }

    getTable().registerPollProxyExt(this);
    this.isRegistered = true;
  }

  /**
   * Always calls the table's unregister, even when not registered, and then resets the guard so
   * the next subscription registers again.
   */
  public void pollPointsUnRegister()
  {
    getTable().unregisterPollProxyExt(this);
    this.isRegistered = false;
  }

  /**
   * Accepts the parent if any ancestor in the array is a PIC, data or FID table. Otherwise it
   * throws instead of returning false, and an empty array also throws.
   */
  public boolean isParentLegal(BComponent[] parentage)
    throws LocalizableRuntimeException
  {
    for (int i = 0; i < parentage.length; i++) {
      if (((parentage[i] instanceof BCcnPicTable)) || ((parentage[i] instanceof BCcnDataTable)) || ((parentage[i] instanceof BCcnFidTable))) {
        return true;
      }
    }

    throw new LocalizableRuntimeException("ccn", "CcnProxy.Drop");
  }

  public void setValueOutOfService(boolean flag)
  {
  }

  /**
   * Tests only bit 0x80 of the config flags: 0x81 gives true, 0x01 gives false.
   */
  public boolean isDiscrete()
  {
    if ((getConfigFlags() & 0x80) == 128) {
      return true;
    }
    return false;
  }

  /**
   * Does a linear search of the table's point-list children for the entry whose field index
   * matches this extension's. The first match wins if indexes repeat, and null is returned when
   * there is no table or no match.
   */
  public BCcnPointEntry makePointEntry()
  {
    if (getTable() != null)
    {
      BCcnPointEntry[] pointEntries = (BCcnPointEntry[])getTable().getPointList().getChildren(BCcnPointEntry.class);

      if ((pointEntries != null) && (pointEntries.length > 0))
      {
        for (int i = 0; i < pointEntries.length; i++) {
          if (pointEntries[i].getFieldIndex() == getFieldIndex())
          {
            return pointEntries[i];
          }
        }
      }
    }
    return null;
  }

  /**
   * Walks up from the parent to the nearest PIC, data or FID table and caches it. Once cached, it
   * is never looked up again. A null result is not cached, so the walk repeats on the next call.
   */
  public BCcnTable getTable()
  {
    if (this.table == null)
      for (BComplex parent = getParent(); parent != null; parent = parent.getParent()) {
        if (((parent instanceof BCcnPicTable)) || ((parent instanceof BCcnDataTable)) || ((parent instanceof BCcnFidTable)))
        {
          this.table = ((BCcnTable)parent);
          break;
        }
      }
    return this.table;
  }

  /**
   * Reads the cached table field directly rather than calling getTable(), so it needs the table to
   * have been resolved already, for example by started().
   */
  public String getDebugSummaryString()
  {
    String str = "";
    BCcnTable t = this.table;
    BCcnDevice d = t.getCcnDevice();
    str = str + " bus,elem,devName,tableName,ptName = ";
    // Appends bus number, element number, table name and field name, separated by commas.
    str = str + d.getBusNo() + "," + d.getElemNo() + "," + t.getTableName() + "," + getFieldName() + " ";
    return str;
  }

  /**
   * True only for a forceable point whose force level text is none of the three service-tool and
   * safety-override strings. Example: forceable with force level "Service tool override" gives
   * false, while forceable with an empty level gives true.
   */
  public boolean isCommandable()
  {
    boolean retVal = false;

    if (getForceableFlag())
    {
      if ((!getForceLevel().equals("Service tool command ON")) && (!getForceLevel().equals("Internal safety override")) && (!getForceLevel().equals("Service tool override")))
      {
        retVal = true;
      }

    }

    return retVal;
  }

  /**
   * Finds and caches the nearest POC table ancestor in the same way getTable() does; a null result
   * is not cached.
   */
  public BCcnPocTable getParentPoc()
  {
    if (this.tParent == null)
    {
      for (BComplex parent = getParent(); parent != null; parent = parent.getParent()) {
        if ((parent instanceof BCcnPocTable))
        {
          this.tParent = ((BCcnPocTable)parent);
          break;
        }
      }
    }

    return this.tParent;
  }

  /**
   * Each link's target slot name, minus its first two characters, is parsed as a priority number.
   * For example, a target slot "in8" gives 8 and matches a force level of 8. An empty array
   * returns false. A non-numeric suffix throws NumberFormatException.
   */
  public boolean isFromLink(BLink[] links, int fwForceLevel)
  {
    boolean isFromLink = false;
    for (int tempCount = 0; tempCount < links.length; tempCount++)
    {
      String linkName = links[tempCount].getTargetSlotName();
      String linkNum = linkName.substring(2);
      if (Integer.parseInt(linkNum) == fwForceLevel)
      {
        isFromLink = true;
        break;
      }

    }

    return isFromLink;
  }

  public void doSet(BCcnProxyExt proxyExt, BStatusValue out)
  {
  }

  public void writeForceValue(float outVal, boolean bVal, BStatusValue out)
  {
  }

  public void autoValue(BCcnProxyExt proxyExt, boolean isFromLink)
  {
  }

  /**
   * True while this point's field index is held in the table's point arrays; started() sets it and
   * stopped() clears it.
   */
  private boolean added = false;
  private BCcnPocTable tParent = null;
  private BCcnPointEntry entry = null;
  private BCcnTable table = null;
  protected boolean pollOnceAtStartup = true;

  Log ccnPointsLog = Log.getLog("CCNPointsLog");
  Log ccnTimeLog = Log.getLog("CcnPerformanceLog");
  /**
   * Poll-registration guard shared by pollPointsRegister and pollPointsUnRegister.
   */
  boolean isRegistered = false;
  
}
