package com.tridium.edgeIo.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum of the four ways a count point's value is calculated. Only ordinal 0 counts; every
 * other ordinal is treated as a rate by isCount and isRate, so a new count mode must also get an
 * ordinal at or below COUNT.
 */
@NiagaraType
@NiagaraEnum(range = {@Range("count"), @Range("fixedWindowRate"), @Range("slidingWindowRate"), @Range("triggerRate")}, 
    defaultValue = "count")
public final class BEdgeIoCalcTypeEnum extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Enum Range Definition
  public static final int COUNT = 0;
  public static final int FIXED_WINDOW_RATE = 1;
  public static final int SLIDING_WINDOW_RATE = 2;
  public static final int TRIGGER_RATE = 3;

  public static final BEdgeIoCalcTypeEnum count = new BEdgeIoCalcTypeEnum(COUNT);
  public static final BEdgeIoCalcTypeEnum fixedWindowRate = new BEdgeIoCalcTypeEnum(FIXED_WINDOW_RATE);
  public static final BEdgeIoCalcTypeEnum slidingWindowRate = new BEdgeIoCalcTypeEnum(SLIDING_WINDOW_RATE);
  public static final BEdgeIoCalcTypeEnum triggerRate = new BEdgeIoCalcTypeEnum(TRIGGER_RATE);

  // Looks the ordinal up in the shared range. The false argument turns off the range's tolerant
  // mode, so an ordinal outside 0..3 is not mapped to a default.
  public static BEdgeIoCalcTypeEnum make(int ordinal)
  {
    return (BEdgeIoCalcTypeEnum)count.getRange().get(ordinal, false);
  }

  public static BEdgeIoCalcTypeEnum make(String tag)
  {
    return (BEdgeIoCalcTypeEnum)count.getRange().get(tag);
  }
  //endregion Enum Range Definition

  //region Constructor
  private BEdgeIoCalcTypeEnum(int ordinal)
  {
    super(ordinal);
  }
  //endregion Constructor

  //region Default
  public static final BEdgeIoCalcTypeEnum DEFAULT = count;
  //endregion Default
  
  //region Type
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoCalcTypeEnum.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Boolean query to determine if this mode is count or rate.
   *
   * @return true for count modes, false for rate modes.
   */
  public boolean isCount()
  {
    // Comparison rather than equality, so any ordinal at or below COUNT counts as a count mode.
    // With the current range that is ordinal 0 alone.
    return getOrdinal() <= COUNT;
  }

  /**
   * Boolean query to determine if this mode is rate.
   *
   * @return true for rate modes, false for count modes.
   */
  public boolean isRate()
  {
    return !isCount();
  }

}
