/*
 * Defines the fixed set of lighting-channel states as a Niagara frozen enum. make(int) decodes a
 * bit-packed status value into one of five shared constants. make(String) looks a constant up by
 * its tag. Each constant's ordinal decodes back to that same constant.
 */
package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The state of the channel.
 *
 */
public final class BLonWattStopperChannelStateEnum
  extends BFrozenEnum
{
  /**
   * These values match the decoder in make(int). For example, 9 is 8|1 and decodes to allOff, and
   * 12 is 8|4 and decodes to blink.
   */
  public static final int NOT_PROGRAMMED               = 0;
  public static final int ALL_ON                       = 8;
  public static final int ALL_OFF                      = 9;
  public static final int MIXED                        = 10;
  public static final int BLINK                        = 12;

  /**
   * The constructor is private, so these five constants are the only instances.
   */
  public static final BLonWattStopperChannelStateEnum notProgrammed               = new BLonWattStopperChannelStateEnum(NOT_PROGRAMMED);
  public static final BLonWattStopperChannelStateEnum allOn                       = new BLonWattStopperChannelStateEnum(ALL_ON);
  public static final BLonWattStopperChannelStateEnum allOff                      = new BLonWattStopperChannelStateEnum(ALL_OFF);
  public static final BLonWattStopperChannelStateEnum mixed                       = new BLonWattStopperChannelStateEnum(MIXED);
  public static final BLonWattStopperChannelStateEnum blink                       = new BLonWattStopperChannelStateEnum(BLINK);


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonWattStopperChannelStateEnum.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BLonWattStopperChannelStateEnum make(int ordinal)
  {
    // bit 8 marks a programmed channel; bits 4, 2 and 1 select blink, mixed and off
    if((ordinal & 8) == 0)
    {
      // The low bits are ignored here: 7 (4|2|1) still gives notProgrammed.
      return notProgrammed;
    }
    
    // Blink is tested before mixed and off, so it wins when several bits are set: 14 (8|4|2) gives
    // blink, 10 (8|2) gives mixed.
    if((ordinal & 4) > 0)
    {
      return blink;
    }
    
    if((ordinal & 2) > 0)
    {
      return mixed;
    }
    
    if((ordinal & 1) > 0)
    {
      // The off bit is checked last, so 11 (8|2|1) yields mixed rather than allOff.
      return allOff;
    }
    
    // Bits above these four are not examined, so 24 (16|8) also gives allOn.
    return allOn;
  }
  
  public static BLonWattStopperChannelStateEnum make(String tag) {
    // The lookup uses the enum range shared by every instance, so any constant would serve as the
    // receiver.
    return (BLonWattStopperChannelStateEnum)notProgrammed.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLonWattStopperChannelStateEnum(int ordinal)
  {
    super(ordinal);
  }
}
