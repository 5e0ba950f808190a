/*
 * A fixed Baja enum of five alarm states with contiguous ordinals 0 to 4, as declared in the range
 * block. Each state has an int constant and one static instance. The make methods convert an
 * ordinal or a tag into that instance through the shared range.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnAlarmStateEnum defines an enumeration of CCN Alarm State values
 */
public final class BCcnAlarmStateEnum extends BFrozenEnum
{

  /*-
  class BCcnAlarmStateEnum
  {
    range
    {
            normal                  [0]
            unacked_alarm           [1]
            rTN                     [2]
            acked_alarm             [3]
            alert                   [4]

    }
  }
 -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers the class with the Baja type system.
   */
  public static final Type TYPE = Sys.loadType(BCcnAlarmStateEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////////////
  // Definitions
  ///////////////////////////////////////////////////////////////////////////

  public static final int NORMAL            = 0;
  public static final int UNACKED_ALARM     = 1;
  public static final int RTN               = 2;
  public static final int ACKED_ALARM       = 3;
  public static final int ALERT             = 4;

  /**
   * The only instances, one for each ordinal. The field names use underscores the same way the
   * declared tags do.
   */
  public static final BCcnAlarmStateEnum Normal           =
    new BCcnAlarmStateEnum(NORMAL);
  public static final BCcnAlarmStateEnum Unacked_Alarm    =
    new BCcnAlarmStateEnum(UNACKED_ALARM);
  public static final BCcnAlarmStateEnum Rtn              =
    new BCcnAlarmStateEnum(RTN);
  public static final BCcnAlarmStateEnum Acked_Alarm      =
    new BCcnAlarmStateEnum(ACKED_ALARM);
  public static final BCcnAlarmStateEnum Alert            =
    new BCcnAlarmStateEnum(ALERT);

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public static BCcnAlarmStateEnum make(int ordinal)
  {
    // For example, make(RTN), which is make(2), returns Rtn.
    return (BCcnAlarmStateEnum)Normal.getRange().get(ordinal, false);
  }

  public static BCcnAlarmStateEnum make(String tag)
  {
    // Tags match the range block exactly, so "acked_alarm" gives Acked_Alarm.
    return (BCcnAlarmStateEnum)Normal.getRange().get(tag);
  }

  /**
   * Private Constructor.
   */
  private BCcnAlarmStateEnum(int ordinal)
  {
    // Passes the ordinal through to BFrozenEnum unchanged.
    super(ordinal);
  }
}
