/*
 * Frozen Baja enum of nine table group types with ordinals 0 through 8. It has make factories for
 * an ordinal or a tag, plus a helper that lists the eight types other than Generic. Generic,
 * ordinal 0, is the only constant left out of that list. It is also the instance the factories use
 * to reach the enum range.
 */
package com.tridium.ccn.enums;

import java.util.Vector;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCcnTableGroupTypeEnum extends BFrozenEnum
{
  /**
   * Ordinals run without gaps from 0 to 8, and getCcnReservedTableGroupTypes relies on ordinals 1
   * to 8 being the non-generic types.
   */
  public static final int GENERIC                   = 0;
  public static final int USER_CONFIGURATION        = 1;
  public static final int STATUS_DISPLAY            = 2;
  public static final int SERVICE_CONFIGURATION     = 3;
  public static final int SET_POINTS                = 4;
  public static final int TIME_SCHEDULES            = 5;
  public static final int ALARM_HISTORY             = 6;
  public static final int MAINTENANCE               = 7;
  public static final int HOLIDAY                   = 8;

  /**
   * Generic holds ordinal 0 and is the handle both make overloads use for the range.
   */
  public static final BCcnTableGroupTypeEnum Generic = new BCcnTableGroupTypeEnum(GENERIC);
  public static final BCcnTableGroupTypeEnum UserConfiguration = new BCcnTableGroupTypeEnum(USER_CONFIGURATION);
  public static final BCcnTableGroupTypeEnum StatusDisplay = new BCcnTableGroupTypeEnum(STATUS_DISPLAY);
  public static final BCcnTableGroupTypeEnum ServiceConfiguration = new BCcnTableGroupTypeEnum(SERVICE_CONFIGURATION);
  public static final BCcnTableGroupTypeEnum SetPoints = new BCcnTableGroupTypeEnum(SET_POINTS);
  public static final BCcnTableGroupTypeEnum TimeSchedules = new BCcnTableGroupTypeEnum(TIME_SCHEDULES);
  public static final BCcnTableGroupTypeEnum AlarmHistory = new BCcnTableGroupTypeEnum(ALARM_HISTORY);
  public static final BCcnTableGroupTypeEnum Maintenance = new BCcnTableGroupTypeEnum(MAINTENANCE);
  public static final BCcnTableGroupTypeEnum Holiday = new BCcnTableGroupTypeEnum(HOLIDAY);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTableGroupTypeEnum.class);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static BCcnTableGroupTypeEnum make(int ordinal)
  {
    // For example, make(6) returns AlarmHistory.
    return (BCcnTableGroupTypeEnum)Generic.getRange().get(ordinal, false);
  }

  public static BCcnTableGroupTypeEnum make(String tag)
  {
    return (BCcnTableGroupTypeEnum)Generic.getRange().get(tag);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BCcnTableGroupTypeEnum(int ordinal) { super(ordinal); }

  /**
   * Builds a new Vector on every call, so a caller may change the returned list without affecting
   * later calls. The list holds eight entries in ordinal order, from UserConfiguration (1) to
   * Holiday (8).
   */
  public static Vector<BCcnTableGroupTypeEnum> getCcnReservedTableGroupTypes()
  {
    // A capacity of 8 matches the eight entries added below, so the Vector never has to grow.
    Vector<BCcnTableGroupTypeEnum> v = new Vector<BCcnTableGroupTypeEnum>(8);
    v.addElement(UserConfiguration);
    v.addElement(StatusDisplay);
    v.addElement(ServiceConfiguration);
    v.addElement(SetPoints);
    v.addElement(TimeSchedules);
    v.addElement(AlarmHistory);
    v.addElement(Maintenance);
    v.addElement(Holiday);
    return v;
  }
}
