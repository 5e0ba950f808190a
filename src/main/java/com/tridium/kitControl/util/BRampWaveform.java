package com.tridium.kitControl.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRampWaveform enumerates the waveform shapes of a ramp.
 *
 */
public final class BRampWaveform extends BFrozenEnum
{
  /**
   * These ordinals are the case labels in BRamp.onExecute, so changing or adding one needs a
   * matching case there.
   */
  public final static int TRIANGLE           = 0;
  public final static int SAW_TOOTH          = 1;
  public final static int INVERTED_SAW_TOOTH = 2;
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
    // Ordinary instances
    public final static BRampWaveform triangle        = new BRampWaveform(TRIANGLE);
    public final static BRampWaveform sawTooth        = new BRampWaveform(SAW_TOOTH);
    public final static BRampWaveform invertedSawTooth= new BRampWaveform(INVERTED_SAW_TOOTH);
  
    /**
     * Matches the default of the waveform property in BRamp.
     */
    public final static BRampWaveform DEFAULT = triangle;
  
    //region Factories
  
    public static BRampWaveform make(int ordinal)
    {
      // The false argument is passed to the range lookup, so any handling of an unknown ordinal is
      // up to BFrozenEnum's range.
      return (BRampWaveform)triangle.getRange().get(ordinal, false);
    } 
  
    public static BRampWaveform make(String tag)
    {
      return (BRampWaveform)triangle.getRange().get(tag);
    }
 
    private BRampWaveform(int ordinal) { super(ordinal); }
    //endregion Factories
  
    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRampWaveform.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
