/*
 * Runs a device learn on the caller's thread. First it copies the device table's identity blocks
 * onto the device. Then it probes every selected table type instance by instance, and each table
 * that answers becomes a learned table entry. Entries are collected first and added, without
 * duplicates, only after all types are probed. Any failure is logged, and the learn status always
 * ends at Idle.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnByteEntry;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.enums.BCcnBaudRateEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnLearnTablesJob;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDevUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.ccn.util.CcnUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * Learns a device: its identity from the device table (table type 32, blocks 3, 4 and 6), then the
 * summary of its tables. Each table type the device's learn flags select is walked instance by
 * instance from 1, reading block 1, until an instance does not answer (or passes the device's
 * maximum table number); each table found goes into the device's learned tables and its block
 * access rights into the device's table access rights.
 */
public class CcnLearnDeviceRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnLearnDeviceRequest(BCcnDevice device)
  {
    this(device, null);
  }

  public CcnLearnDeviceRequest(BCcnDevice device, BCcnLearnTablesJob job)
  {
    this.device = device;
    this.job = job;
  }

  public void execute()
  {
    // A device whose status is not ok is refused before any read, and the learn status is left
    // untouched.
    if (!device.isDeviceStatusOk())
      throw new LocalizableRuntimeException("ccn", "CcnLearnTable.add");

    device.setLearnStatus("Learn-> Start table discovery process... ");
    try
    {
      learnIdentity();
      int[] types = tableTypes();
      List<BCcnTableEntry> found = new ArrayList<>();
      for (int t = 0; t < types.length; t++)
      {
        if (job != null)
        {
          if (!job.isAlive() || job.getJobState() == BJobState.canceled) break;
          job.progress((100 * t + 1) / (types.length + 1));
        }
        device.setLearnStatus("Learn-> table type " + types[t]);
        for (int instance = 1; instance <= 255; instance++)
        {
          device.getCcnNetwork().setDiscoveryInProgress(true);
          CcnResponseMessage rsp = CcnUtil.interrogateDataTableForPointData(device, types[t], instance, 1);
          // The first instance that gives no answer, or a command other than 6, ends the walk of
          // this type, so instances after a gap in the numbering are not seen.
          if (rsp == null || rsp.getResponseCommand() != 6) break;
          int max = device.getMaxTableNumber();
          // A maximum table number of 0 means no limit; with a maximum of 20, a table numbered 21
          // stops the walk.
          if (max != 0 && rsp.getTableNumber() > max) break;
          found.add(toEntry(rsp, types[t], instance));
        }
      }
      // Entries reach the device only here: after a cancel, the tables found so far are still
      // added, but an exception during the walk jumps to the catch and adds none.
      for (BCcnTableEntry e : found) addLearnedTable(e);
      device.setTableLearnCount(found.size());
      if (job != null) job.log().message("Learn-> tables found: " + found.size());
    }
    catch (Exception e)
    {
      ccnMessageLog.error("CcnLearnDeviceRequest: " + e);
      if (job != null) job.log().message("Learn-> failed: " + e);
    }
    finally
    {
      // Runs on success and failure alike, so the status passes through Complete and settles on
      // Idle.
      device.setLearnStatus("Learn-> Complete");
      device.setLearnStatus("Idle");
    }
  }

  /** Copies the identity of the device table's blocks that answer. */
  private void learnIdentity()
  {
    // All three blocks of table type 32, instance 1, are read before any is parsed; a block that
    // is missing or not answered with command 6 is skipped.
    CcnResponseMessage b3 = CcnUtil.interrogateDataTableForPointData(device, 32, 1, 3);
    CcnResponseMessage b4 = CcnUtil.interrogateDataTableForPointData(device, 32, 1, 4);
    CcnResponseMessage b6 = CcnUtil.interrogateDataTableForPointData(device, 32, 1, 6);
    try
    {
      if (ok(b3))
      {
        BCcnBaudRateEnum primary = baud(CcnRspDevUtil.getPrimaryBaudRate(b3));
        if (primary != null) device.setPrimaryBaudRate(primary);
        BCcnBaudRateEnum secondary = baud(CcnRspDevUtil.getSecondaryBaudRate(b3));
        if (secondary != null) device.setSecondaryBaudRate(secondary);
      }
      if (ok(b4))
      {
        device.setDeviceDescription(CcnRspDevUtil.getDevDesc(b4).trim());
        device.setLocation(CcnRspDevUtil.getLocDesc(b4).trim());
        device.setPartNo(CcnRspDevUtil.getSwPartNum(b4).trim());
        device.setModelNo(CcnRspDevUtil.getModelNum(b4).trim());
        device.setSerialNo(CcnRspDevUtil.getSerialNum(b4).trim());
        device.setReferenceNo(CcnRspDevUtil.getReferenceNum(b4).trim());
      }
      if (ok(b6))
      {
        device.setPicType(CcnRspDevUtil.getPICType(b6).trim());
        device.setApplicationVersion(CcnRspDevUtil.getPICApplSwVerNum(b6).trim());
        device.setPlatformNo(CcnRspDevUtil.getPlatformId(b6).trim());
        device.setOsVersion(CcnRspDevUtil.getPICExecSWVerNum(b6).trim());
      }
    }
    catch (CcnException e)
    {
      // A parse error stops the copying at that point, so fields from later blocks keep their old
      // values.
      ccnMessageLog.error("CcnLearnDeviceRequest device table: " + e);
    }
  }

  private static boolean ok(CcnResponseMessage rsp) { return rsp != null && rsp.getResponseCommand() == 6; }

  private static BCcnBaudRateEnum baud(int rate)
  {
    // A rate that make rejects yields null, and the device keeps its current baud rate.
    try { return BCcnBaudRateEnum.make(rate); }
    catch (RuntimeException e) { return null; }
  }

  /** The table types the device's learn flags select: FID types for a FID device. */
  private int[] tableTypes()
  {
    // The order of the checks sets the learn order; a FID device is asked only for FID types, and
    // any other device only for PIC, POC and alarm history types.
    List<Integer> t = new ArrayList<>();
    if (device.isDeviceFID())
    {
      if (device.getLrnStaDspTT500()) t.add(0x501);
      if (device.getLrnTimSchTT503()) t.add(0x503);
      if (device.getLrnSetPtsTT504()) t.add(0x504);
      if (device.getLrnHolSchTT505()) t.add(0x505);
    }
    else
    {
      if (device.getLrnUsrCfgPic10()) t.add(0x10);
      if (device.getLrnStaDspPic11()) t.add(0x11);
      if (device.getLrnMaintPic12()) t.add(0x12);
      if (device.getLrnSvcCfgPic13()) t.add(0x13);
      if (device.getLrnUsrCfgPoc14()) t.add(0x14);
      if (device.getLrnMaintPoc15()) t.add(0x15);
      if (device.getLrnSvcCfgPoc16()) t.add(0x16);
      if (device.getLrnSetPtsPic17()) t.add(0x17);
      if (device.getLrnSetPtsPoc18()) t.add(0x18);
      if (device.getLrnAlmHstPic43()) t.add(0x43);
    }
    return t.stream().mapToInt(Integer::intValue).toArray();
  }

  /** The table entry of a block 1 read, with the table's block access rights kept on the device. */
  private BCcnTableEntry toEntry(CcnResponseMessage rsp, int tableType, int instance) throws CcnException
  {
    boolean fid = device.isDeviceFID();
    String name = (fid ? CcnRspTableUtil.getFIDTableName(rsp) : CcnRspTableUtil.getTableName(rsp)).trim();
    int tableNum = rsp.getTableNumber();
    // Masking with 0xff keeps only the low 8 bits, so the count is 0 to 255.
    int blockCount = CcnRspTableUtil.getBlockCount(rsp) & 0xff;
    String typeString = fid ? CcnRspTableUtil.getTableTypeString(tableType) : CcnRspPicPocUtil.getTableTypeString(tableType);

    BCcnByteList rights = new BCcnByteList();
    for (int b = 1; b <= blockCount; b++)
    {
      BCcnByteEntry right = new BCcnByteEntry();
      right.setIndex(b);
      right.setValue(CcnRspTableUtil.getBlockAccessRights(rsp, b));
      // Rights are keyed by table number and block, e.g. table 7 with 3 blocks gives index7_1 to
      // index7_3.
      rights.add("index" + tableNum + "_" + b, right);
    }
    // The key is the escaped name followed by the table type for FID devices and by the table
    // number otherwise; an existing list under the key is removed first, so a relearn replaces it.
    String key = SlotPath.escape(name) + (fid ? tableType : tableNum);
    if (device.getTableAccessRights().get(key) != null) device.getTableAccessRights().remove(key);
    device.getTableAccessRights().add(key, rights);

    // FID entries carry a point count of 0, which makes table creation count the points from the
    // block definitions instead.
    int pointCount = fid ? 0 : CcnRspTableUtil.getPointCount(rsp);
    return new BCcnTableEntry(tableType, typeString, instance, tableNum, name, blockCount, 0, rights, pointCount);
  }

  /** Adds the entry unless one with the same name, number, instance and type is learned already. */
  private void addLearnedTable(BCcnTableEntry entry)
  {
    for (BCcnTableEntry e : device.getLearnedTables().getChildren(BCcnTableEntry.class))
      if (e.getTableName().equalsIgnoreCase(entry.getTableName()) && e.getTableNum() == entry.getTableNum()
          && e.getTableInstance() == entry.getTableInstance() && e.getTableType() == entry.getTableType())
        return;
    // The slot name joins name, type, number, instance and type string with underscores, numbers
    // in decimal, e.g. ZONE, type 0x10, number 3, instance 1 gives ZONE_16_3_1_ plus the type
    // string.
    device.getLearnedTables().add(SlotPath.escape(entry.getTableName() + "_" + entry.getTableType() + "_"
      + entry.getTableNum() + "_" + entry.getTableInstance() + "_" + entry.getTableTypeString()), entry);
  }

  private final BCcnDevice device;
  private final BCcnLearnTablesJob job;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
