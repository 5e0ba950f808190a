/*
 * Enumerates the rollup periods as a frozen enum with nine ordinals, from none (0) through yearly
 * (8). The constructor is private, so the constants below are the only instances this class
 * creates. RollupCursor tests them by reference: it steps fixed durations for oneMin to hourly and
 * calendar boundaries for daily, monthly and yearly, and for none it turns each record into its
 * own rollup.
 */
package com.tridium.history.rollup;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRollupInterval defines the time periods a history rollup can use.
 */
public final class BRollupInterval
  extends BFrozenEnum
{

  ////////////////////////////////////////////////////////////////
  // Enum API
  ////////////////////////////////////////////////////////////////

  public static final int NONE       = 0;
  public static final int ONE_MIN    = 1;
  public static final int FIVE_MIN   = 2;
  public static final int FIFTEEN_MIN = 3;
  public static final int THIRTY_MIN = 4;
  public static final int HOURLY     = 5;
  public static final int DAILY      = 6;
  public static final int MONTHLY    = 7;
  public static final int YEARLY     = 8;

  /**
   * Each constant wraps the matching ordinal above, so a new period needs an int, a constant here
   * and a branch in RollupCursor.
   */
  public static final BRollupInterval none        = new BRollupInterval(NONE);
  public static final BRollupInterval oneMin      = new BRollupInterval(ONE_MIN);
  public static final BRollupInterval fiveMin     = new BRollupInterval(FIVE_MIN);
  public static final BRollupInterval fifteenMin  = new BRollupInterval(FIFTEEN_MIN);
  public static final BRollupInterval thirtyMin   = new BRollupInterval(THIRTY_MIN);
  public static final BRollupInterval hourly      = new BRollupInterval(HOURLY);
  public static final BRollupInterval daily       = new BRollupInterval(DAILY);
  public static final BRollupInterval monthly     = new BRollupInterval(MONTHLY);
  public static final BRollupInterval yearly      = new BRollupInterval(YEARLY);

  /**
   * Both lookups go through the range of none, which spans every constant, one by ordinal and one
   * by tag.
   */
  public static BRollupInterval make(int ordinal) { return (BRollupInterval)none.getRange().get(ordinal, false); }
  public static BRollupInterval make(String tag) { return (BRollupInterval)none.getRange().get(tag); }

  private BRollupInterval(int ordinal) { super(ordinal); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type instance */
  public static final Type TYPE = Sys.loadType(BRollupInterval.class);

  /** Default value */
  public static final BRollupInterval DEFAULT = none;

}
