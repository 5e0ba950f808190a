package com.tridium.kitControl.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullValueOverrideSelect selects what a status value converter puts out while its input has
 * null status: the input's own value, the last output value, or the default of the output type.
 */
public final class BNullValueOverrideSelect extends BFrozenEnum
{
  /**
   * These ordinals are the case labels in BStatusValueToValue.calculate.
   */
  public final static int USE_IN_VALUE      = 0;
  public final static int USE_LAST_VALUE    = 1;
  public final static int USE_DEFAULT_VALUE = 2;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
    // Ordinary instances
    public final static BNullValueOverrideSelect useInValue      = new BNullValueOverrideSelect(USE_IN_VALUE);
    public final static BNullValueOverrideSelect useLastValue    = new BNullValueOverrideSelect(USE_LAST_VALUE);
    public final static BNullValueOverrideSelect useDefaultValue = new BNullValueOverrideSelect(USE_DEFAULT_VALUE);

    /**
     * Matches the default of the onNullInValue property of the converters.
     */
    public final static BNullValueOverrideSelect DEFAULT = useInValue;

    //region Factories

    public static BNullValueOverrideSelect make(int ordinal)
    {
      return (BNullValueOverrideSelect)useInValue.getRange().get(ordinal, false);
    }

    public static BNullValueOverrideSelect make(String tag)
    {
      return (BNullValueOverrideSelect)useInValue.getRange().get(tag);
    }

    private BNullValueOverrideSelect(int ordinal) { super(ordinal); }
    //endregion Factories

    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNullValueOverrideSelect.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
