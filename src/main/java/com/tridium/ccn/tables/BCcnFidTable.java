package com.tridium.ccn.tables;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BFidPointList;
import com.tridium.ccn.job.BCcnAddFidPointsJob;
import com.tridium.ccn.job.BCcnLearnFidPointsJob;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnRspFidUtil;
import com.tridium.platCcn.CcnTableDef;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * FID table node, the table of a FID controller (PIC types 203UC and 201X). Like a PIC table it
 * holds learned points and their proxies; its status display table (0x501) also holds the point
 * configurations its output proxies are built from. A poll reads the value block of each subscribed
 * point.
 */
public class BCcnFidTable extends BCcnTable
{
  public static final Property pointList = newProperty(4, new BCcnPointList(), null);
  @Override
  public BCcnPointList getPointList() { return (BCcnPointList)get(pointList); }
  @Override
  public void setPointList(BCcnPointList v) { set(pointList, v, null); }
  public static final Property fidPointList = newProperty(4, new BFidPointList(), null);
  public BFidPointList getFidPointList() { return (BFidPointList)get(fidPointList); }
  public void setFidPointList(BFidPointList v) { set(fidPointList, v, null); }
  public static final Property pointLearnCount = newProperty(1, 0, null);
  public int getPointLearnCount() { return getInt(pointLearnCount); }
  @Override
  public void setPointLearnCount(int v) { setInt(pointLearnCount, v, null); }
  public static final Property pointCreateCount = newProperty(1, 0, null);
  public int getPointCreateCount() { return getInt(pointCreateCount); }
  public void setPointCreateCount(int v) { setInt(pointCreateCount, v, null); }
  /** The setpoint type written with the setpoints of a setpoint table (0x504). */
  public static final Property setpointType = newProperty(0, 0, null);
  public int getSetpointType() { return getInt(setpointType); }
  public void setSetpointType(int v) { setInt(setpointType, v, null); }

  public static final Action submitPointDiscoveryJob = newAction(4, null);
  public BOrd submitPointDiscoveryJob() { return (BOrd)invoke(submitPointDiscoveryJob, null, null); }
  public static final Action submitAddPointsJob = newAction(4, new BCcnPointList(), null);
  public BOrd submitAddPointsJob(BCcnPointList parameters) { return (BOrd)invoke(submitAddPointsJob, parameters, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnFidTable.class);

  public BCcnFidTable()
  {
  }

  /** Copies the table identity from the discovered entry. */
  public BCcnFidTable(BCcnTableEntry entry)
  {
    super(entry);
    setTableBlockCount(entry.getBlockCount());
    setTableType(entry.getTableType());
    setTableTypeString(entry.getTableTypeString());
    setTableInstance(entry.getTableInstance());
    setTableNum(entry.getTableNum());
    setTableName(entry.getTableName());
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    if (child instanceof BCcnPocTable || child instanceof BCcnDataTable)
      throw new LocalizableRuntimeException("ccn", "CcnPocTable and CcnDataTable nodes may not be under a CcnFidTable node");
    return true;
  }

  public BOrd doSubmitPointDiscoveryJob()
  {
    return new BCcnLearnFidPointsJob(this).submit(null);
  }

  public BOrd doSubmitAddPointsJob(BCcnPointList pointList)
  {
    return new BCcnAddFidPointsJob(this, pointList).submit(null);
  }

  /** Reads a block of another table of this table's device. */
  public CcnResponseMessage getReadTableResponse(int tableType, int tableInstance, int blockNo)
  {
    BCcnDevice device = getCcnDevice();
    CcnTableDef def = new CcnTableDef((byte)device.getElemNo(), (byte)device.getBusNo(), null, (short)tableType,
      (byte)tableInstance, (byte)blockNo, (byte)0, (byte)0);
    return device.getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(new CcnReadTableRequest(def));
  }

  /**
   * Reads the value blocks of the subscribed points, each block once, and hands each point its
   * field; skipped while discovery or a display change runs, or when no point was created.
   */
  @Override
  public void pollForData()
  {
    BCcnDevice device = getCcnDevice();
    if (getCCNNetwork().isDiscoveryInProgress() || !device.isRunning() || getCCNNetwork().isChangingDisplay()
        || getPointCreateCount() == 0 || vPollAttributeProxyExts.size() == 0)
      return;
    Map<Integer, CcnResponseMessage> blocks = new HashMap<>();
    for (int i = 0; i < vPollAttributeProxyExts.size(); i++)
    {
      try
      {
        BCcnProxyExt proxy = vPollAttributeProxyExts.get(i);
        if (!(proxy instanceof BCcnInputProxy)) continue;
        int block = proxy.getValueBlock();
        if (!blocks.containsKey(block)) blocks.put(block, getReadTableResponse(block));
        CcnResponseMessage rsp = blocks.get(block);
        if (rsp == null || rsp.getResponseCommand() != 6) continue;
        ((BCcnInputProxy)proxy).setValue(CcnRspFidUtil.getValue(rsp, proxy));
      }
      catch (Exception e)
      {
        ccnTablesLog.trace(getSummaryString() + " FID poll: " + e);
      }
    }
  }
}
