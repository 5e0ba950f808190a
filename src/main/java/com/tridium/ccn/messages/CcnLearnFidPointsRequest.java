/*
 * Learns a FID table's points from its blocks on the asynchronous request thread. execute reads
 * each block of the table, converts the point definitions into entries and hands each named entry
 * to addLearnedPoint. addLearnedPoint adds the entry to the table's point list unless one with the
 * same field name and index is already there. Progress goes to the optional job, and the learn
 * count is set to the number of definitions found.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.job.BCcnLearnFidPointsJob;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnUtil;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * Learns the points of a FID table from its blocks (the point definitions of blocks 2 to 4, their
 * values, limits and descriptions as in PIC tables) into the table's point list, leaving out
 * points learned already.
 */
public class CcnLearnFidPointsRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnLearnFidPointsRequest(BCcnFidTable fidTable, BCcnDevice device, BCcnLearnFidPointsJob job)
  {
    this.fidTable = fidTable;
    this.device = device;
    this.job = job;
  }

  public void execute()
  {
    // Fails before any read when the device status is not OK.
    if (!device.isDeviceStatusOk())
      throw new LocalizableRuntimeException("ccn", "CcnLearnPoint.add");
    int blocks = fidTable.getTableBlockCount();
    CcnResponseMessage[] responses = new CcnResponseMessage[blocks];
    for (int b = 1; b <= blocks; b++)
    {
      // Stays below 100 while reading. For example, with 15 blocks the last one reports 1500/16 =
      // 93.
      if (job != null) job.progress((100 * b) / (blocks + 1));
      // While discovery is marked, BCcnFidTable.pollForData returns early.
      device.getCcnNetwork().setDiscoveryInProgress(true);
      // responses[b - 1] holds block b, the layout the CcnUtil helpers expect. It is null when all
      // three tries go unanswered.
      responses[b - 1] = CcnUtil.interrogateDataTableForPointData(device, fidTable.getTableType(), fidTable.getTableInstance(), b);
    }
    BCcnPointEntry[] points = new BCcnPointEntry[CcnUtil.definitionCount(responses)];
    CcnUtil.convertBlockDataToTableData(device, points, null, fidTable.getTableType(), responses, fidTable, 0);
    // Blank-named entries are skipped but still counted in the learn count.
    for (BCcnPointEntry p : points)
      if (!p.getFieldName().trim().isEmpty()) addLearnedPoint(p);
    fidTable.setPointLearnCount(points.length);
    if (job != null) job.progress(100);
  }

  private void addLearnedPoint(BCcnPointEntry point)
  {
    // Names match ignoring case and surrounding spaces; indexes must be equal.
    for (BCcnPointEntry e : fidTable.getPointList().getChildren(BCcnPointEntry.class))
      if (e.getFieldName().trim().equalsIgnoreCase(point.getFieldName().trim()) && e.getFieldIndex() == point.getFieldIndex())
        return;
    // For example, field "SPT" at index 3 becomes slot "SPT_3", escaped.
    fidTable.getPointList().add(SlotPath.escape(point.getFieldName().trim() + "_" + point.getFieldIndex()), point);
    ccnMessageLog.trace("CcnLearnFidPointsRequest: learned " + point.getFieldName());
  }

  private final BCcnFidTable fidTable;
  private final BCcnDevice device;
  private final BCcnLearnFidPointsJob job;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
