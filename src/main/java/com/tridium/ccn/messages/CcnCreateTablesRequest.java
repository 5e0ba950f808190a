/*
 * Runs the table part of a device learn on the caller's thread. For each table entry it checks the
 * device's table license, finds or makes the table group named by the entry's type string, and
 * finds the table by type and instance or builds one for the supported types. It then reads the
 * table's blocks and stores the learned points on the table. Built with a given table, it learns
 * every entry's points into that one table, with no group lookup or creation. A failing entry is
 * logged and the rest go on; a job, when given, gets progress and log lines and can stop the run.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.components.BFidPointConfig;
import com.tridium.ccn.components.BFidPointList;
import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnAddTablesJob;
import com.tridium.ccn.tables.BCcnAHTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnFidTableWithTimeSchedule;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspPocUtil;
import com.tridium.ccn.util.CcnUtil;

import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * Creates the chosen learned tables of a device under the table group of their kind (PIC, POC,
 * alarm history or FID tables), or, for an upload, refreshes a table that exists: a PIC or FID
 * table gets its point list from its blocks, a POC table its master point list and its data table
 * settings (block 6).
 */
public class CcnCreateTablesRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnCreateTablesRequest(BCcnNetwork network, BCcnDevice device, BCcnTableList tableList, BCcnAddTablesJob job)
  {
    this.device = device;
    this.tableList = tableList;
    this.job = job;
  }

  public CcnCreateTablesRequest(BCcnDevice device, BCcnTableList tableList, BCcnTable table, boolean refresh, boolean upload)
  {
    this.device = device;
    this.tableList = tableList;
    this.table = table;
  }

  public void execute()
  {
    // Nothing is read or created unless the device status is ok; otherwise a localized runtime
    // exception reaches the caller.
    if (!device.isDeviceStatusOk())
      throw new LocalizableRuntimeException("ccn", "CcnCreateTable.add");

    BCcnTableEntry[] entries = tableList.getTableList();
    for (int i = 0; i < entries.length; i++)
    {
      if (job != null)
      {
        if (!job.isAlive() || job.getJobState() == BJobState.canceled) break;
        // Same progress steps as the device request: (100 * i + 1) / (n + 1), then 100 at the end.
        job.progress((100 * i + 1) / (entries.length + 1));
      }
      BCcnTableEntry entry = entries[i];
      if (!device.isDsCcnTableEntryLicensed(entry))
      {
        log("Create-> Table " + entry.getTableName() + " skipped... table not licensed");
        continue;
      }
      try
      {
        BCcnTable t = table;
        if (t == null)
        {
          BCcnTableGroup group = group(entry.getTableTypeString());
          t = find(group, entry);
          if (t == null)
          {
            t = newTable(entry);
            if (t == null)
            {
              log("Create-> Table " + entry.getTableName() + " skipped... table type " + entry.getTableType() + " not supported");
              continue;
            }
            // The trailing ? lets the group make the slot name unique, and the device's create
            // count goes up only for tables actually added.
            group.add(slotName(entry.getTableName()) + "?", t);
            device.setTableCreateCount(device.getTableCreateCount() + 1);
            log("Create-> Table " + entry.getTableName() + " created");
          }
        }
        // Existing tables are not skipped: their points are read and stored again, so a rerun
        // refreshes them.
        learnPoints(t, entry);
      }
      catch (Exception e)
      {
        // Catching here keeps one unreadable table from stopping the entries after it.
        ccnMessageLog.error("CcnCreateTablesRequest " + entry.getTableName() + ": " + e);
        log("Create-> Table " + entry.getTableName() + " failed: " + e);
      }
    }
    if (job != null) job.progress(100);
  }

  /** The device's table group of the kind, made when missing. */
  private BCcnTableGroup group(String kind)
  {
    BCcnTableGroup[] groups = device.getPoints().getChildren(BCcnTableGroup.class);
    for (BCcnTableGroup g : groups)
      if (g.getTableGroupDescription().equalsIgnoreCase(kind)) return g;
    BCcnTableGroup g = new BCcnTableGroup();
    BCcnTableGroupTypeEnum type;
    // A type string that BCcnTableGroupTypeEnum.make rejects falls back to the Generic group type;
    // the slot name comes from the chosen type's tag, not from the type string.
    try { type = BCcnTableGroupTypeEnum.make(kind); }
    catch (RuntimeException e) { type = BCcnTableGroupTypeEnum.Generic; }
    g.setTableGroup(type);
    device.getPoints().add(CcnUtil.makeValidName(type.getTag()), g);
    return g;
  }

  private static BCcnTable find(BCcnTableGroup group, BCcnTableEntry entry)
  {
    for (BCcnTable t : group.getChildren(BCcnTable.class))
      if (t.getTableType() == entry.getTableType() && t.getTableInstance() == entry.getTableInstance()) return t;
    return null;
  }

  private static BCcnTable newTable(BCcnTableEntry entry)
  {
    BCcnTable t;
    // The type code chooses the class (PIC, POC, alarm history, or FID with or without a time
    // schedule); any other code returns null, and the caller skips the entry.
    switch (entry.getTableType())
    {
      case 0x10: case 0x11: case 0x12: case 0x13: case 0x17: t = new BCcnPicTable(entry); break;
      case 0x14: case 0x15: case 0x16: case 0x18: t = new BCcnPocTable(entry); break;
      case 0x43: t = new BCcnAHTable(entry); break;
      case 0x503: t = new BCcnFidTableWithTimeSchedule(entry); break;
      case 0x501: case 0x504: case 0x505: t = new BCcnFidTable(entry); break;
      default: return null;
    }
    t.setTableBlockCount(entry.getBlockCount());
    t.setTableType(entry.getTableType());
    t.setTableTypeString(entry.getTableTypeString());
    t.setTableInstance(entry.getTableInstance());
    t.setTableNum(entry.getTableNum());
    t.setTableName(entry.getTableName());
    t.setDuplicateTableName(entry.getTableName());
    return t;
  }

  /** The slot name of a table (the group's add makes it unique). */
  private static String slotName(String tableName)
  {
    String name = tableName.trim();
    // An empty name becomes T, and a name starting with a non-letter gets T_, e.g. 3Zone gives
    // T_3Zone.
    if (name.isEmpty()) name = "T";
    if (!Character.isLetter(name.charAt(0))) name = "T_" + name;
    return CcnUtil.makeValidName(name);
  }

  /** Reads the table's blocks and refreshes what it learns of its points from them. */
  private void learnPoints(BCcnTable t, BCcnTableEntry entry) throws CcnException
  {
    if (t instanceof BCcnAHTable) return;
    int blocks = t.getTableBlockCount();
    // Blocks from 2 up are read, a POC table stopping at block 6, e.g. a 9-block POC table reads
    // blocks 2 to 6; each response sits at index block - 1, so index 0 stays null.
    int lastBlock = (t instanceof BCcnPocTable) ? Math.min(blocks, 6) : blocks;
    CcnResponseMessage[] responses = new CcnResponseMessage[blocks];
    for (int b = 2; b <= lastBlock; b++)
    {
      device.getCcnNetwork().setDiscoveryInProgress(true);
      responses[b - 1] = CcnUtil.interrogateDataTableForPointData(device, t.getTableType(), t.getTableInstance(), b);
    }
    int count = entry.getPointCount();
    // An entry with no point count, such as a FID entry from the device learn, takes its count
    // from the definitions in the responses.
    if (count <= 0) count = CcnUtil.definitionCount(responses);
    BCcnPointEntry[] points = new BCcnPointEntry[count];
    CcnUtil.convertBlockDataToTableData(device, points, null, t.getTableType(), responses, t, 0);

    if (t instanceof BCcnPocTable)
    {
      BCcnPocTable poc = (BCcnPocTable)t;
      poc.setMasterPointList(new BCcnPointList(points));
      poc.setPointLearnCount(count);
      // Block 6 is looked at only when the table has at least 6 blocks, and its data table
      // settings are copied only when it answered with command 6.
      CcnResponseMessage b6 = blocks >= 6 ? responses[5] : null;
      if (b6 != null && b6.getResponseCommand() == 6)
      {
        poc.setDataTableType(CcnRspPocUtil.getDataTableType(b6));
        poc.setDataTableBlock(CcnRspPocUtil.getDataTableBlock(b6));
        poc.setDataTableStartBlock(CcnRspPocUtil.getDataTableStrBlock(b6));
        poc.setDataTableEndBlock(CcnRspPocUtil.getDataTableEndBlock(b6));
      }
      return;
    }
    t.setPointList(new BCcnPointList(points));
    t.setPointLearnCount(count);
    // Type 0x501 FID tables also get a FID point list, with one config per point holding its field
    // index and name and both byte settings zero.
    if (t instanceof BCcnFidTable && t.getTableType() == 0x501)
    {
      BFidPointConfig[] configs = new BFidPointConfig[points.length];
      for (int i = 0; i < points.length; i++)
        configs[i] = new BFidPointConfig(points[i].getFieldIndex(), (byte)0, (byte)0, points[i].getFieldName());
      ((BCcnFidTable)t).setFidPointList(new BFidPointList(configs));
    }
  }

  private void log(String text)
  {
    device.setLearnStatus(text);
    if (job != null) job.log().message(text);
  }

  private final BCcnDevice device;
  private final BCcnTableList tableList;
  private BCcnTable table;
  private BCcnAddTablesJob job;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
