package com.tridium.ccn.util;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnProxyExt;

/**
 * Reads and writes the fields of FID tables (the tables of FID controllers, PIC types 203UC and
 * 201X). A FID table block holds its fields one after the other, each at its value block offset
 * and coded by its data type as in PIC and POC tables. Block 2 of the schedule tables is laid out
 * for download as:
 * <ul>
 * <li>period times (0x503): five bytes a period, occupied hour and minute, unoccupied hour and
 *     minute, day flags (Mon is the high bit, holiday the low bit);</li>
 * <li>setpoints (0x504): the setpoint type, then one byte a setpoint;</li>
 * <li>holidays (0x505): month and day pairs.</li>
 * </ul>
 * The field index given to the block setters is the point's field index less the three fields
 * that come before the schedule fields.
 */
public abstract class CcnRspFidUtil extends CcnRspPicPocUtil implements CcnErrorCodes
{
  /** The value of a proxy's field in a read table block. */
  public static String getValue(CcnResponseMessage rsp, BCcnProxyExt proxy)
  {
    return getNextValue(rsp.getData(), proxy.getValueBlockOffset(), proxy);
  }

  /** The read block data with the proxy's field replaced by the new value. */
  public static byte[] mergeNewValue(byte[] data, String newValue, BCcnProxyExt proxy, int tableType)
  {
    return mergeNewValue(data, proxy.getValueBlockOffset(), proxy.getPointDataType(), proxy.getFieldByteCount(),
      newValue, null, proxy);
  }

  /** The read block data with the point's field replaced by the new value. */
  public static byte[] mergeNewValue(byte[] data, String newValue, BCcnPointEntry point, int tableType)
  {
    return mergeNewValue(data, point.getValueBlockOffset(), point.getPointDataType(), point.getFieldByteCount(),
      newValue, null, point);
  }

  /**
   * The seven periods of a FID time schedule table: points 3i, 3i+1 and 3i+2 hold the from time,
   * the to time and the day flags (a binary text, Mon the high bit, holiday the low bit).
   */
  public static BCcnTimeScheduleEntry[] buildTimeSchedules(BCcnPointEntry[] pointEntries)
  {
    int periods = Math.min(7, pointEntries.length / 3);
    BCcnTimeScheduleEntry[] tsList = new BCcnTimeScheduleEntry[periods];
    for (int p = 0; p < periods; p++)
    {
      String from = pointEntries[3 * p].getPointValue();
      String to = pointEntries[3 * p + 1].getPointValue();
      String days = pointEntries[3 * p + 2].getPointValue();
      int flags = 0;
      if (days != null && days.trim().matches("[01]+")) flags = Integer.parseInt(days.trim(), 2);
      tsList[p] = new BCcnTimeScheduleEntry((flags & 0x80) != 0, (flags & 0x40) != 0, (flags & 0x20) != 0,
        (flags & 0x10) != 0, (flags & 0x08) != 0, (flags & 0x04) != 0, (flags & 0x02) != 0, (flags & 0x01) != 0,
        from == null ? "00:00" : from, to == null ? "00:00" : to, "Period" + (p + 1));
    }
    return tsList;
  }

  public static void setPeriodOccTime(String value, byte[] block, int fieldIndex)
  {
    setTime(value, block, fieldIndex / 3 * 5);
  }

  public static void setPeriodUnoccTime(String value, byte[] block, int fieldIndex)
  {
    setTime(value, block, fieldIndex / 3 * 5 + 2);
  }

  public static void setDaysFlags(String value, byte[] block, int fieldIndex)
  {
    int pos = fieldIndex / 3 * 5 + 4;
    if (fieldIndex < 0 || pos >= block.length) return;
    String v = value.trim();
    block[pos] = (byte)(v.matches("[01]+") ? Integer.parseInt(v, 2) : (int)Float.parseFloat(v));
  }

  public static void setSetpointType(byte setpointType, byte[] block)
  {
    block[0] = setpointType;
  }

  public static void setSetpointValue(String value, byte[] block, int setpointType, int fieldIndex)
  {
    int pos = 1 + fieldIndex;
    if (fieldIndex < 0 || pos >= block.length) return;
    block[pos] = (byte)Math.round(Float.parseFloat(value.trim()));
  }

  public static void setHolidayMonth(String value, byte[] block, int fieldIndex)
  {
    setByte(value, block, fieldIndex);
  }

  public static void setHolidayDay(String value, byte[] block, int fieldIndex)
  {
    setByte(value, block, fieldIndex);
  }

  private static void setByte(String value, byte[] block, int pos)
  {
    if (pos < 0 || pos >= block.length) return;
    block[pos] = (byte)Math.round(Float.parseFloat(value.trim()));
  }

  /** A time "hh:mm" as two bytes, hour and minute. */
  private static void setTime(String value, byte[] block, int pos)
  {
    if (pos < 0 || pos + 1 >= block.length) return;
    String[] hm = value.trim().split(":");
    block[pos] = (byte)Integer.parseInt(hm[0].trim());
    block[pos + 1] = (byte)(hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
  }
}
