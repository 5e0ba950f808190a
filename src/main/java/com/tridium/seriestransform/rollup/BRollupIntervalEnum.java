package com.tridium.seriestransform.rollup;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen set of rollup intervals. The ordinals follow the order of the ranges, so a range may not
 * be reordered or inserted without changing every stored ordinal and the switch cases in
 * RollupCursor.
 */
@NiagaraType
@NiagaraEnum(range = {
// @formatter:off
  @Range("custom"),
  @Range("fiveMin"),
  @Range("fifteenMin"),
  @Range("thirtyMin"),
  @Range("hourly"),
  @Range("daily"),
  @Range("monthly"),
  @Range("yearly"),
})

public final class BRollupIntervalEnum extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Range

  /**
   * Ordinal value for custom. This can also be used
   * in a switch statement.
   * @see #custom
   */
  public static final int CUSTOM = 0;

  /**
   * Ordinal value for fiveMin. This can also be used
   * in a switch statement.
   * @see #fiveMin
   */
  public static final int FIVE_MIN = 1;

  /**
   * Ordinal value for fifteenMin. This can also be used
   * in a switch statement.
   * @see #fifteenMin
   */
  public static final int FIFTEEN_MIN = 2;

  /**
   * Ordinal value for thirtyMin. This can also be used
   * in a switch statement.
   * @see #thirtyMin
   */
  public static final int THIRTY_MIN = 3;

  /**
   * Ordinal value for hourly. This can also be used
   * in a switch statement.
   * @see #hourly
   */
  public static final int HOURLY = 4;

  /**
   * Ordinal value for daily. This can also be used
   * in a switch statement.
   * @see #daily
   */
  public static final int DAILY = 5;

  /**
   * Ordinal value for monthly. This can also be used
   * in a switch statement.
   * @see #monthly
   */
  public static final int MONTHLY = 6;

  /**
   * Ordinal value for yearly. This can also be used
   * in a switch statement.
   * @see #yearly
   */
  public static final int YEARLY = 7;

  /**
   * BRollupIntervalEnum constant for custom.
   * @see #CUSTOM
   */
  public static final BRollupIntervalEnum custom = new BRollupIntervalEnum(CUSTOM);

  /**
   * BRollupIntervalEnum constant for fiveMin.
   * @see #FIVE_MIN
   */
  public static final BRollupIntervalEnum fiveMin = new BRollupIntervalEnum(FIVE_MIN);

  /**
   * BRollupIntervalEnum constant for fifteenMin.
   * @see #FIFTEEN_MIN
   */
  public static final BRollupIntervalEnum fifteenMin = new BRollupIntervalEnum(FIFTEEN_MIN);

  /**
   * BRollupIntervalEnum constant for thirtyMin.
   * @see #THIRTY_MIN
   */
  public static final BRollupIntervalEnum thirtyMin = new BRollupIntervalEnum(THIRTY_MIN);

  /**
   * BRollupIntervalEnum constant for hourly.
   * @see #HOURLY
   */
  public static final BRollupIntervalEnum hourly = new BRollupIntervalEnum(HOURLY);

  /**
   * BRollupIntervalEnum constant for daily.
   * @see #DAILY
   */
  public static final BRollupIntervalEnum daily = new BRollupIntervalEnum(DAILY);

  /**
   * BRollupIntervalEnum constant for monthly.
   * @see #MONTHLY
   */
  public static final BRollupIntervalEnum monthly = new BRollupIntervalEnum(MONTHLY);

  /**
   * BRollupIntervalEnum constant for yearly.
   * @see #YEARLY
   */
  public static final BRollupIntervalEnum yearly = new BRollupIntervalEnum(YEARLY);

  /**
   * Factory method with ordinal.
   * @see #make(String)
   */
  public static BRollupIntervalEnum make(int ordinal)
  {
    // The range lookup is called with false, so an unknown ordinal is not accepted silently. Any
    // constant can supply the range because all values share it.
    return (BRollupIntervalEnum)custom.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   * @see #make(int)
   */
  public static BRollupIntervalEnum make(String tag)
  {
    // The tag must match one of the range names, for example "hourly", and it is looked up in the
    // same frozen range as make(int).
    return (BRollupIntervalEnum)custom.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  private BRollupIntervalEnum(int ordinal)
  {
    // Private, so the eight static constants are the only instances. This lets callers compare
    // values with ==, as BRollupNode and RollupCursor do.
    super(ordinal);
  }

//endregion Range

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRollupIntervalEnum.class);

//endregion Type

/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

  public static final BRollupIntervalEnum DEFAULT = custom;
}
