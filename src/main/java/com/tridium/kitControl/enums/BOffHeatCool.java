package com.tridium.kitControl.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOffHeatCool enumerates the modes of a heating/cooling system: off, heat or cool.
 */
public final class BOffHeatCool extends BFrozenEnum
{
  /**
   * These ordinals are compared with the ordinal of a mode input, e.g. in BSetpointOffset.
   */
  public final static int OFF  = 0;
  public final static int HEAT = 1;
  public final static int COOL = 2;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
    // Ordinary instances
    public final static BOffHeatCool off  = new BOffHeatCool(OFF);
    public final static BOffHeatCool heat = new BOffHeatCool(HEAT);
    public final static BOffHeatCool cool = new BOffHeatCool(COOL);

    public final static BOffHeatCool DEFAULT = off;

    //region Factories

    public static BOffHeatCool make(int ordinal)
    {
      return (BOffHeatCool)off.getRange().get(ordinal, false);
    }

    public static BOffHeatCool make(String tag)
    {
      return (BOffHeatCool)off.getRange().get(tag);
    }

    private BOffHeatCool(int ordinal) { super(ordinal); }
    //endregion Factories

    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BOffHeatCool.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
