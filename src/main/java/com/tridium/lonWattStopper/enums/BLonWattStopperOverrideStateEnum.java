/*
 * Maps override codes to three fixed constants: doNothing (0), off (1) and on (3). The int factory
 * sends code 2, which has no constant, to doNothing and passes every other code to the frozen
 * range. The string factory finds a constant by its tag in that same range. Each lookup reaches
 * the range through doNothing, though any instance would serve equally.
 */
package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The state of the override.
 *
 */
public final class BLonWattStopperOverrideStateEnum
  extends BFrozenEnum
{
  /**
   * Code 2 is skipped, so the ordinals are not contiguous.
   */
  public static final int DO_NOTHING                   = 0;
  public static final int OFF                          = 1;
  public static final int ON                           = 3;

  public static final BLonWattStopperOverrideStateEnum doNothing                   = new BLonWattStopperOverrideStateEnum(DO_NOTHING);
  public static final BLonWattStopperOverrideStateEnum off                         = new BLonWattStopperOverrideStateEnum(OFF);
  public static final BLonWattStopperOverrideStateEnum on                          = new BLonWattStopperOverrideStateEnum(ON);


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonWattStopperOverrideStateEnum.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BLonWattStopperOverrideStateEnum make(int ordinal)
  {
    // ordinal 2 has no tag of its own and maps to doNothing
    switch (ordinal)
    {
      case 2:
        return doNothing;

      default:
        // Codes 0, 1 and 3 come back as doNothing, off and on respectively.
        return (BLonWattStopperOverrideStateEnum)doNothing.getRange().get(ordinal);
    }
  }
  
  public static BLonWattStopperOverrideStateEnum make(String tag) {
    return (BLonWattStopperOverrideStateEnum)doNothing.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLonWattStopperOverrideStateEnum(int ordinal)
  {
    // Private, so the three constants above are the only instances this class creates.
    super(ordinal);
  }
}
