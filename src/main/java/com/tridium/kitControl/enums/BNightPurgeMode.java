package com.tridium.kitControl.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNightPurgeMode enumerates the modes that BNightPurge reports in its currentMode output.
 */
public final class BNightPurgeMode extends BFrozenEnum
{
  public final static int DISABLED        = 0;
  public final static int INPUT_ERROR     = 1;
  public final static int LOW_TEMPERATURE = 2;
  public final static int NO_FREE_COOLING = 3;
  public final static int FREE_COOLING    = 4;
  public final static int SATISFIED       = 5;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
    // Ordinary instances
    public final static BNightPurgeMode disabled       = new BNightPurgeMode(DISABLED);
    public final static BNightPurgeMode inputError     = new BNightPurgeMode(INPUT_ERROR);
    public final static BNightPurgeMode lowTemperature = new BNightPurgeMode(LOW_TEMPERATURE);
    public final static BNightPurgeMode noFreeCooling  = new BNightPurgeMode(NO_FREE_COOLING);
    public final static BNightPurgeMode freeCooling    = new BNightPurgeMode(FREE_COOLING);
    public final static BNightPurgeMode satisfied      = new BNightPurgeMode(SATISFIED);

    /**
     * Matches the default of the currentMode property in BNightPurge.
     */
    public final static BNightPurgeMode DEFAULT = disabled;

    //region Factories

    public static BNightPurgeMode make(int ordinal)
    {
      return (BNightPurgeMode)disabled.getRange().get(ordinal, false);
    }

    public static BNightPurgeMode make(String tag)
    {
      return (BNightPurgeMode)disabled.getRange().get(tag);
    }

    private BNightPurgeMode(int ordinal) { super(ordinal); }
    //endregion Factories

    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNightPurgeMode.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
