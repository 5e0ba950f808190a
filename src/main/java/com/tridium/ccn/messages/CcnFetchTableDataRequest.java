package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnRspFidUtil;
import com.tridium.ccn.util.CcnRspPicUtil;
import com.tridium.ccn.util.CcnUtil;

import java.util.HashMap;
import java.util.Map;

import javax.baja.log.Log;

/**
 * Reads the values of every point created in a table at once, subscribed or not: a PIC table's
 * value block 5 (and status block 6 for the table types that have one), a data table's data block,
 * the value blocks of a FID table's points.
 */
public class CcnFetchTableDataRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnFetchTableDataRequest(BCcnTable table, BCcnDevice device)
  {
    this.table = table;
    this.device = device;
  }

  public void execute()
  {
    if (!CcnUtil.isNetworkDeviceStatusOk(device)) return;
    BCcnProxyExt[] points = table.getCreatedPoints();
    if (points == null) return;
    Map<Integer, CcnResponseMessage> blocks = new HashMap<>();
    for (BCcnProxyExt p : points)
    {
      if (!(p instanceof BCcnInputProxy)) continue;
      try
      {
        if (table instanceof BCcnPicTable)
        {
          CcnRspPicUtil.setProxyReadValue(read(blocks, 5), p.getValueBlockOffset(), p);
          if (table.getTableType() == 17 || table.getTableType() == 18) CcnRspPicUtil.setStatus(read(blocks, 6), p);
        }
        else if (table instanceof BCcnDataTable)
        {
          CcnResponseMessage rsp = read(blocks, ((BCcnDataTable)table).getDataBlock());
          if (rsp != null) CcnRspDataUtil.setProxyReadValue(rsp, p.getValueBlockOffset(), p);
        }
        else if (table instanceof BCcnFidTable)
        {
          CcnResponseMessage rsp = read(blocks, p.getValueBlock());
          if (rsp != null) ((BCcnInputProxy)p).setValue(CcnRspFidUtil.getValue(rsp, p));
        }
      }
      catch (Exception e)
      {
        ccnMessageLog.error("fetch " + table.getTableName() + " " + p.getFieldName() + ": " + e);
      }
    }
  }

  /** A block of the table, read once a fetch; an unanswered or refused read is null. */
  private CcnResponseMessage read(Map<Integer, CcnResponseMessage> blocks, int block)
  {
    if (!blocks.containsKey(block))
    {
      CcnResponseMessage rsp = table.getReadTableResponse(block);
      blocks.put(block, rsp != null && rsp.getResponseCommand() == 6 ? rsp : null);
    }
    return blocks.get(block);
  }

  private final BCcnTable table;
  private final BCcnDevice device;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
