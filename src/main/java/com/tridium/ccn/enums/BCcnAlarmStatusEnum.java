/*
 * A fixed Baja enum of six alarm status values with ordinals 0 to 5, as declared in the range
 * block. Each value has an int constant for switch use and one static instance. The make methods
 * map an ordinal or a tag to that instance through the range shared by all values.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnAlarmStatusEnum defines an enumeration of CCN Alarm Status states.
 */
public final class BCcnAlarmStatusEnum extends BFrozenEnum
{
  
  /*-
  class BCcnAlarmStatusEnum
  {
    range
    {
            normal                   [0]
            hardwareCommError        [1]
            softwareError            [2] 
            loAlarm                  [3]
            hiAlarm                  [4]
            alarm                    [5]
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
   * Registers the class with the Baja type system; getType returns this Type.
   */
  public static final Type TYPE = Sys.loadType(BCcnAlarmStatusEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////////////
  // Definitions
  ///////////////////////////////////////////////////////////////////////////

  public static final int NORMAL               = 0;
  public static final int HARDWARE_COMM_ERROR  = 1;
  public static final int SOFTWARE_ERROR       = 2;
  public static final int LO_ALARM             = 3;
  public static final int HI_ALARM             = 4;
  public static final int ALARM                = 5;

  /**
   * The only instances of the class, one for each ordinal from NORMAL to ALARM.
   */
  public static final BCcnAlarmStatusEnum Normal              =
    new BCcnAlarmStatusEnum(NORMAL);
  public static final BCcnAlarmStatusEnum HardwareCommError   =
    new BCcnAlarmStatusEnum(HARDWARE_COMM_ERROR);
  public static final BCcnAlarmStatusEnum SoftwareError       =
    new BCcnAlarmStatusEnum(SOFTWARE_ERROR);
  public static final BCcnAlarmStatusEnum LoAlarm             =
    new BCcnAlarmStatusEnum(LO_ALARM);
  public static final BCcnAlarmStatusEnum HiAlarm             =
    new BCcnAlarmStatusEnum(HI_ALARM);
  public static final BCcnAlarmStatusEnum Alarm               =
    new BCcnAlarmStatusEnum(ALARM);

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public static BCcnAlarmStatusEnum make(int ordinal)
  {
    // Looks up through Normal's range. For example, make(HI_ALARM), which is make(4), returns
    // HiAlarm.
    return (BCcnAlarmStatusEnum)Normal.getRange().get(ordinal, false);
  }

  public static BCcnAlarmStatusEnum make(String tag)
  {
    // Tags are camel case as declared, so "hardwareCommError" gives HardwareCommError.
    return (BCcnAlarmStatusEnum)Normal.getRange().get(tag);  
  }
  
  /**
   * Private Constructor.
   */
  private BCcnAlarmStatusEnum(int ordinal)
  {
    // Passes the ordinal through to BFrozenEnum unchanged.
    super(ordinal);
  }
}
