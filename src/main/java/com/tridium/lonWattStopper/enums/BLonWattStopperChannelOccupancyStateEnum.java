/*
 * Maps channel occupancy codes to three fixed constants: disabled (0), unoccupied (2) and occupied
 * (3). The int factory folds code 1, which has no constant, into disabled and hands every other
 * code to the type's frozen range. The string factory looks a constant up by its tag in that same
 * range. Both factories reach the range through the disabled constant.
 */
package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The occupancy status of the channel.
 *
 */
public final class BLonWattStopperChannelOccupancyStateEnum
  extends BFrozenEnum
{
  /**
   * Code 1 is skipped, so the ordinals are not contiguous.
   */
  public static final int DISABLED                     = 0;
  public static final int UNOCCUPIED                   = 2;
  public static final int OCCUPIED                     = 3;

  public static final BLonWattStopperChannelOccupancyStateEnum disabled                     = new BLonWattStopperChannelOccupancyStateEnum(DISABLED);
  public static final BLonWattStopperChannelOccupancyStateEnum unoccupied                   = new BLonWattStopperChannelOccupancyStateEnum(UNOCCUPIED);
  public static final BLonWattStopperChannelOccupancyStateEnum occupied                     = new BLonWattStopperChannelOccupancyStateEnum(OCCUPIED);


  public Type getType() { return TYPE; }
  /**
   * TYPE is resolved once when the class loads, and getType reports it to the Baja type system.
   */
  public static final Type TYPE = Sys.loadType(BLonWattStopperChannelOccupancyStateEnum.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BLonWattStopperChannelOccupancyStateEnum make(int ordinal)
  {
    // ordinal 1 has no tag of its own and maps to disabled
    if (ordinal == 1)
    {
      return disabled;
    }

    // Codes 0, 2 and 3 resolve to their matching constants. All instances share the type's range,
    // and disabled serves only as a handle to it.
    return (BLonWattStopperChannelOccupancyStateEnum)disabled.getRange().get(ordinal);
  }
  
  public static BLonWattStopperChannelOccupancyStateEnum make(String tag) {
    return (BLonWattStopperChannelOccupancyStateEnum)disabled.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLonWattStopperChannelOccupancyStateEnum(int ordinal)
  {
    // Private, so the three constants above are the only instances this class creates.
    super(ordinal);
  }
}
