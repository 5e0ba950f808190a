/*
 * Maps relay codes to three fixed constants: off (0), blink (1) and on (2). The int factory turns
 * code 3, which has no constant, into blink and hands every other code to the frozen range. The
 * string factory looks a constant up by its tag in that range.
 */
package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The relay state of the channel.
 *
 */
public final class BLonWattStopperRelayStateEnum
  extends BFrozenEnum
{
  /**
   * Codes run from 0 to 2 without gaps. Code 3 is the only extra value that make(int) handles
   * specially.
   */
  public static final int OFF                          = 0;
  public static final int BLINK                        = 1;
  public static final int ON                           = 2;

  public static final BLonWattStopperRelayStateEnum off                          = new BLonWattStopperRelayStateEnum(OFF);
  public static final BLonWattStopperRelayStateEnum blink                        = new BLonWattStopperRelayStateEnum(BLINK);
  public static final BLonWattStopperRelayStateEnum on                           = new BLonWattStopperRelayStateEnum(ON);


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonWattStopperRelayStateEnum.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BLonWattStopperRelayStateEnum make(int ordinal)
  {
    // ordinal 3 has no tag of its own and maps to blink
    if (ordinal == 3)
    {
      return blink;
    }

    // Codes 0, 1 and 2 resolve to off, blink and on. off serves only as a handle to the type's
    // shared range.
    return (BLonWattStopperRelayStateEnum)off.getRange().get(ordinal);
  }
  
  public static BLonWattStopperRelayStateEnum make(String tag) {
    return (BLonWattStopperRelayStateEnum)off.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLonWattStopperRelayStateEnum(int ordinal)
  {
    // Private, so the three constants above are the only instances this class creates.
    super(ordinal);
  }
}
