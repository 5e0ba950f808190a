/*
 * A fixed Baja enum of eight alarm description index values, with ordinals 0 to 7 as declared in
 * the range block inside the class. Each value has an int constant for switch statements and one
 * static instance. The make methods look values up by ordinal or by tag through the range that all
 * instances share.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnAlarmDescriptionIndexEnum defines an enumeration of CCN Alarm Description Index values.
 */
public final class BCcnAlarmDescriptionIndexEnum extends BFrozenEnum
{
  /*-
  class BCcnAlarmDescriptionIndexEnum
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
  public static final Type TYPE = Sys.loadType(BCcnAlarmDescriptionIndexEnum.class);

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
   * One instance for each ordinal. Because the constructor is private, these are the only
   * instances of the class.
   */
  public static final BCcnAlarmDescriptionIndexEnum Fire          =
    new BCcnAlarmDescriptionIndexEnum(FIRE);
  public static final BCcnAlarmDescriptionIndexEnum Security      =
    new BCcnAlarmDescriptionIndexEnum(SECURITY);
  public static final BCcnAlarmDescriptionIndexEnum Reserved1     =
    new BCcnAlarmDescriptionIndexEnum(RESERVED_1);
  public static final BCcnAlarmDescriptionIndexEnum Boiler        =
    new BCcnAlarmDescriptionIndexEnum(BOILER);
  public static final BCcnAlarmDescriptionIndexEnum Chiller       =
    new BCcnAlarmDescriptionIndexEnum(CHILLER);
  public static final BCcnAlarmDescriptionIndexEnum AirHandler    =
    new BCcnAlarmDescriptionIndexEnum(AIR_HANDLER);
  public static final BCcnAlarmDescriptionIndexEnum Reserved2     =
    new BCcnAlarmDescriptionIndexEnum(RESERVED_2);
  public static final BCcnAlarmDescriptionIndexEnum Thermostat    =
    new BCcnAlarmDescriptionIndexEnum(THERMOSTAT);

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public static BCcnAlarmDescriptionIndexEnum make(int ordinal)
  {
    // Any instance can supply the range; Fire is the one used here. For example, make(CHILLER)
    // looks up ordinal 4 and returns Chiller.
    return (BCcnAlarmDescriptionIndexEnum)Fire.getRange().get(ordinal, false);
  }

  public static BCcnAlarmDescriptionIndexEnum make(String tag)
  {
    // Looks up by the tag as written in the range block, so "airHandler" gives AirHandler.
    return (BCcnAlarmDescriptionIndexEnum)Fire.getRange().get(tag);
  }

  /**
   * Private Constructor.
   */
  private BCcnAlarmDescriptionIndexEnum(int ordinal)
  {
    // Passes the ordinal through to BFrozenEnum unchanged.
    super(ordinal);
  }
}
