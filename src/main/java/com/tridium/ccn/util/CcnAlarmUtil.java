package com.tridium.ccn.util;

import com.tridium.ccn.enums.BCcnAlarmDescriptionIndexEnum;
import com.tridium.ccn.enums.BCcnAlarmLevelEnum;
import com.tridium.ccn.enums.BCcnAlarmStateEnum;
import com.tridium.ccn.enums.BCcnUnitMappingEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.platCcn.CcnUnsolicitedMsg;

/**
 * Reads CCN alarms: the alarm messages controllers send unasked (shifted by three bytes, see
 * BCcnUnsolicitedReceive) and the records of the alarm history table share one layout:
 * <pre>
 *   3      alarm state        4..11  point name        12  description index   13  alarm level
 *   14     units              15..22 table name        23..26 value (IEEE float)
 *   28..33 hour, minute, day, month, year (2 bytes)    44..51 alarm text
 * </pre>
 */
public final class CcnAlarmUtil
{
  /** One line for the station's alarm console. */
  public static String getAlarmConsoleSummary(CcnUnsolicitedMsg msg, boolean displayMetric) throws CcnException
  {
    byte[] d = check(msg.getData());
    return "Bus " + msg.getSrcBus() + " Elem " + msg.getSrcAddr() + ": " + getTypeDesc(d) + " " + getStateDesc(d) + " "
      + getSourceDesc(d) + " = " + getFormattedValue(d, true, displayMetric) + text(d);
  }

  public static String getTypeDesc(CcnUnsolicitedMsg msg) throws CcnException
  {
    return getTypeDesc(check(msg.getData()));
  }

  public static String getSourceDesc(CcnUnsolicitedMsg msg) throws CcnException
  {
    return getSourceDesc(check(msg.getData()));
  }

  /** The alarm's value, in the display units, with the unit name when withUnits. */
  public static String getFormattedValue(CcnUnsolicitedMsg msg, boolean withUnits, boolean displayMetric) throws CcnException
  {
    return getFormattedValue(check(msg.getData()), withUnits, displayMetric);
  }

  /** The summary of a record of the alarm history table. */
  public static String getAlarmTextSummary(CcnResponseMessage rsp, int elemNo, int busNo) throws CcnException
  {
    byte[] d = check(rsp.getData());
    return "Bus " + busNo + " Elem " + elemNo + ": " + getTypeDesc(d) + " " + getSourceDesc(d);
  }

  /** The details of a record of the alarm history table: level, state, value and time. */
  public static String getAlarmTextDetail(CcnResponseMessage rsp, boolean displayMetric) throws CcnException
  {
    byte[] d = check(rsp.getData());
    return BCcnAlarmLevelEnum.make(d[13] & 7).getTag() + " " + getStateDesc(d) + " value " + getFormattedValue(d, true, displayMetric)
      + String.format(" at %02d:%02d %02d/%02d/%04d", d[28], d[29], d[31], d[30], ((d[32] & 0xff) << 8) | (d[33] & 0xff))
      + text(d);
  }

  private static String getTypeDesc(byte[] d)
  {
    return BCcnAlarmDescriptionIndexEnum.make(d[12] & 7).getTag();
  }

  private static String getStateDesc(byte[] d)
  {
    int state = d[3] & 0xff;
    return state <= BCcnAlarmStateEnum.ALERT ? BCcnAlarmStateEnum.make(state).getTag() : "";
  }

  private static String getSourceDesc(byte[] d)
  {
    return string(d, 4) + " in " + string(d, 15);
  }

  private static String getFormattedValue(byte[] d, boolean withUnits, boolean displayMetric)
  {
    int bits = ((d[23] & 0xff) << 24) | ((d[24] & 0xff) << 16) | ((d[25] & 0xff) << 8) | (d[26] & 0xff);
    int units = d[14] & 0xff;
    String value = Float.toString(Float.intBitsToFloat(bits));
    if (displayMetric) value = CcnRspPicPocUtil.toMetric(1, units, value);
    if (!withUnits) return value;
    return value + " " + CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId(units, displayMetric)).trim();
  }

  private static String text(byte[] d)
  {
    String t = string(d, 44);
    return t.isEmpty() ? "" : " (" + t + ")";
  }

  private static String string(byte[] d, int start)
  {
    return new String(d, start, 8).replace('\0', ' ').trim();
  }

  private static byte[] check(byte[] d) throws CcnException
  {
    if (d == null || d.length < 52) throw new CcnException(6488167, "Alarm message too short");
    return d;
  }

  private CcnAlarmUtil() {}
}
