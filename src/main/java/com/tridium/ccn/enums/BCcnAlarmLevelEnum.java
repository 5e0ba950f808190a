/*
 * A fixed Baja enum of alarm levels. Its eight ordinals and tags are the same as those of
 * BCcnAlarmDescriptionIndexEnum, but it is a separate type, so a value of one enum is not a value
 * of the other. It has int constants for switch use, one static instance per ordinal, and make
 * methods that look values up by ordinal or by tag.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnAlarmLevelEnum defines an enumeration of CCN Alarm Level values.
 */
public final class BCcnAlarmLevelEnum extends BFrozenEnum
{

  /*-
  class BCcnAlarmLevelEnum
  {
    range
    {
            fire                  [0]
            security              [1]
            reserved1             [2]
            boiler                [3]
            chiller               [4]
            airHandler            [5]
            reserved2             [6]
            thermostat            [7]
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
   * Registers the class with the Baja type system; getType returns this shared Type.
   */
  public static final Type TYPE = Sys.loadType(BCcnAlarmLevelEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////////////
  // Definitions
  ///////////////////////////////////////////////////////////////////////////

  public static final int FIRE                  = 0;
  public static final int SECURITY              = 1;
  public static final int RESERVED_1            = 2;
  public static final int BOILER                = 3;
  public static final int CHILLER               = 4;
  public static final int AIR_HANDLER           = 5;
  public static final int RESERVED_2            = 6;
  public static final int THERMOSTAT            = 7;

  /**
   * One instance for each ordinal 0 to 7. The private constructor allows no others.
   */
  public static final BCcnAlarmLevelEnum Fire          =
    new BCcnAlarmLevelEnum(FIRE);
  public static final BCcnAlarmLevelEnum Security      =
    new BCcnAlarmLevelEnum(SECURITY);
  public static final BCcnAlarmLevelEnum Reserved1     =
    new BCcnAlarmLevelEnum(RESERVED_1);
  public static final BCcnAlarmLevelEnum Boiler        =
    new BCcnAlarmLevelEnum(BOILER);
  public static final BCcnAlarmLevelEnum Chiller       =
    new BCcnAlarmLevelEnum(CHILLER);
  public static final BCcnAlarmLevelEnum AirHandler    =
    new BCcnAlarmLevelEnum(AIR_HANDLER);
  public static final BCcnAlarmLevelEnum Reserved2     =
    new BCcnAlarmLevelEnum(RESERVED_2);
  public static final BCcnAlarmLevelEnum Thermostat    =
    new BCcnAlarmLevelEnum(THERMOSTAT);

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public static BCcnAlarmLevelEnum make(int ordinal)
  {
    // Looks up through Fire's range. For example, make(THERMOSTAT) finds ordinal 7 and returns
    // Thermostat.
    return (BCcnAlarmLevelEnum)Fire.getRange().get(ordinal, false);
  }

  public static BCcnAlarmLevelEnum make(String tag)
  {
    // Takes the tag as declared, so "reserved2" gives Reserved2.
    return (BCcnAlarmLevelEnum)Fire.getRange().get(tag);
  }

  /**
   * Private Constructor.
   */
  private BCcnAlarmLevelEnum(int ordinal)
  {
    // Passes the ordinal through to BFrozenEnum unchanged.
    super(ordinal);
  }
}
