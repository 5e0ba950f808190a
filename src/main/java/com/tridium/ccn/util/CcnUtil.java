package com.tridium.ccn.util;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.platCcn.CcnTableDef;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;

/**
 * Helpers shared by the CCN requests, tables and points: status checks, the kind of control point
 * a point's data type makes, block reads, and the point entries of a table built from its blocks.
 * <p>
 * Control point kinds: 1 integer and 2 decimal numbers, 5 discrete, 9 text, all of which may be
 * written; 10 and 11 numbers, 14 discrete and 18 text that are only read.
 */
public final class CcnUtil
{
  public static boolean isNetworkStatusOk(BCcnNetwork network)
  {
    return network != null && network.isNetworkStatusOk();
  }

  public static boolean isNetworkDeviceStatusOk(BCcnDevice device)
  {
    return device != null && isNetworkStatusOk(device.getCcnNetwork()) && device.isDeviceStatusOk();
  }

  /** The control point kind of a data type. */
  public static int getControlPointType(int dataType)
  {
    switch (dataType)
    {
      case 1: case 2: case 9: case 10: case 25: case 49: case 50:
        return 1;
      case 6: case 7: case 17: case 48:
        return 2;
      case 0: case 12: case 16: case 32: case 33: case 34: case 51:
        return 9;
      case 18: case 19: case 20: case 21: case 22: case 23: case 24:
        return 18;
      default:
        return 11;
    }
  }

  /** The control point kind of a discrete point: writable (5) where its data type may be written. */
  public static int getControlPointType(BCcnPointEntry point)
  {
    int kind = getControlPointType(point.getPointDataType());
    return (kind == 1 || kind == 2 || kind == 9) ? 5 : 14;
  }

  /** Reads one block of a table of the device, up to three times; null when it never answers. */
  public static CcnResponseMessage interrogateDataTableForPointData(BCcnDevice device, int tableType, int tableInstance, int block)
  {
    CcnResponseMessage rsp = null;
    for (int i = 0; i < 3 && rsp == null; i++)
    {
      CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte)device.getElemNo(), (byte)device.getBusNo(),
        null, (short)tableType, (byte)tableInstance, (byte)block, (byte)0, (byte)0));
      rsp = device.getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
    }
    return rsp;
  }

  /** The number of point definitions (twelve bytes each) in the answered blocks 2 to 4 (responses[b - 1] holds block b). */
  public static int definitionCount(CcnResponseMessage[] responses)
  {
    int count = 0;
    for (int b = 2; b <= 4 && b <= responses.length; b++)
    {
      CcnResponseMessage r = responses[b - 1];
      if (r != null && r.getResponseCommand() == 6) count += (r.getData().length - 3) / 12;
    }
    return count;
  }

  /** A name that is a legal slot name. */
  public static String makeValidName(String name)
  {
    return SlotPath.escape(name.trim());
  }

  /**
   * Fills the point entries of a table from its blocks (responses[b - 1] holds block b): the
   * definitions of blocks 2 to 4 (twenty points a block) or, when given, the master point list of
   * a POC table; the values of block 5 (fields one after the other), the status of block 6, the
   * limits of blocks 7 and 8, the variable numbers of block 9 and the descriptions of blocks 10 to
   * 15 (ten a block). Entry i describes field firstIndex + i. A block that was not read leaves its
   * fields at their defaults.
   */
  public static void convertBlockDataToTableData(BCcnDevice device, BCcnPointEntry[] entries, BCcnPointEntry[] masterList,
                                                 int tableType, CcnResponseMessage[] responses, BCcnTable table, int firstIndex)
  {
    int valueOffset = 0;
    for (int i = 0; i < entries.length; i++)
    {
      int index = firstIndex + i;
      String name = "";
      int dataType = 0, displayDigits = 0, byteCount = 0, textOffset = 0, configFlags = 0, units = 0;
      boolean displayType = false;
      try
      {
        if (masterList != null && index < masterList.length && masterList[index] != null)
        {
          BCcnPointEntry m = masterList[index];
          name = m.getFieldName();
          dataType = m.getPointDataType();
          displayType = m.getDisplayType();
          displayDigits = m.getDisplayDigits();
          byteCount = m.getFieldByteCount();
          textOffset = m.getDiscreteTextOffset();
          configFlags = m.getConfigFlags();
          units = m.getUnits();
        }
        else
        {
          CcnResponseMessage def = block(responses, 2 + index / 20, tableType);
          if (def != null)
          {
            name = CcnRspPicPocUtil.getFieldName(def, index).trim();
            dataType = CcnRspPicPocUtil.getDataType(def, index);
            displayType = CcnRspPicPocUtil.getDisplayType(def, index);
            displayDigits = CcnRspPicPocUtil.getDisplayDigits(def, dataType, index) & 0xff;
            byteCount = CcnRspPicPocUtil.getFieldByteCount(def, (byte)dataType, index);
            textOffset = CcnRspPicPocUtil.getDiscreteTextOffset(def, index) & 0xff;
            configFlags = CcnRspPicPocUtil.getConfigFlags(def, index) & 0xff;
            units = CcnRspPicPocUtil.getUnits(def, index);
          }
        }
      }
      catch (CcnException e)
      {
        log.error("point " + index + " definition: " + e);
      }

      BCcnPointEntry entry = new BCcnPointEntry(index, name, dataType, displayType, displayDigits, byteCount, textOffset,
        configFlags, units, "", 5, valueOffset, 0, 0, "", 7, valueOffset, "", 8, valueOffset, 0, "", false, "");
      try
      {
        CcnResponseMessage values = block(responses, 5, tableType);
        if (values != null) entry.setPointValue(CcnRspPicPocUtil.getNextValue(values.getData(), valueOffset, entry).trim());
        CcnResponseMessage lo = block(responses, 7, tableType);
        if (lo != null) entry.setLoLimit(CcnRspPicPocUtil.getLimit(lo, valueOffset, entry).trim());
        CcnResponseMessage hi = block(responses, 8, tableType);
        if (hi != null) entry.setHiLimit(CcnRspPicPocUtil.getLimit(hi, valueOffset, entry).trim());
        CcnResponseMessage vars = block(responses, 9, tableType);
        if (vars != null)
        {
          entry.setVariableNo(CcnRspPicUtil.getVariableNum(vars, index));
          entry.setForceableFlag(entry.getVariableNo() != 0);
        }
        CcnResponseMessage desc = block(responses, 10 + index / 10, tableType);
        if (desc != null) entry.setDescription(CcnRspPicPocUtil.getDescription(desc, index).trim());
      }
      catch (Exception e)
      {
        log.error("point " + index + " of " + (table == null ? "" : table.getTableName()) + ": " + e);
      }
      entries[i] = entry;
      valueOffset += byteCount;
    }
  }

  /** The answered read of a block, tagged with the table type, or null. */
  private static CcnResponseMessage block(CcnResponseMessage[] responses, int block, int tableType)
  {
    if (responses == null || block < 1 || block > responses.length) return null;
    CcnResponseMessage rsp = responses[block - 1];
    if (rsp == null || rsp.getResponseCommand() != 6) return null;
    rsp.setTableType(tableType);
    return rsp;
  }

  private CcnUtil() {}

  private static final Log log = Log.getLog("CCNMessagesLog");
}
