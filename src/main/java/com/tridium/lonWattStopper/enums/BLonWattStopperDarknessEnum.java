/*
 * Maps channel darkness codes to three fixed constants: disabled (0), not_dark (2) and dark (3).
 * The int factory folds code 1, which has no constant, into disabled before asking the frozen
 * range. The string factory looks a constant up by its tag in that same range.
 */
package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The darkness status of the channel.
 *
 */
public final class BLonWattStopperDarknessEnum
  extends BFrozenEnum
{
  /**
   * Code 1 is skipped, so the ordinals are not contiguous.
   */
  public static final int DISABLED                     = 0;
  public static final int NOT_DARK                     = 2;
  public static final int DARK                         = 3;

  public static final BLonWattStopperDarknessEnum disabled                     = new BLonWattStopperDarknessEnum(DISABLED);
  public static final BLonWattStopperDarknessEnum not_dark                     = new BLonWattStopperDarknessEnum(NOT_DARK);
  public static final BLonWattStopperDarknessEnum dark                         = new BLonWattStopperDarknessEnum(DARK);


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonWattStopperDarknessEnum.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BLonWattStopperDarknessEnum make(int ordinal)
  {
    // ordinal 1 has no tag of its own and maps to disabled
    if (ordinal == 1)
    {
      return disabled;
    }

    // Codes 0, 2 and 3 resolve to their matching constants through the range that all instances
    // share. disabled is only the handle.
    return (BLonWattStopperDarknessEnum)disabled.getRange().get(ordinal);
  }
  
  public static BLonWattStopperDarknessEnum make(String tag) {
    return (BLonWattStopperDarknessEnum)disabled.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLonWattStopperDarknessEnum(int ordinal)
  {
    // Private, so the three constants above are the only instances this class creates.
    super(ordinal);
  }
}
