/*
 * Defines the fixed set of ten interval choices as a frozen enum, with one shared instance per
 * choice and int constants that give each choice's ordinal. The ordinal constants follow the order
 * of the @Range list, so the instances built from them carry the matching tags. Callers either
 * compare against the static instances by reference or switch on the int constants, and lookups by
 * ordinal or tag go through the enum's range.
 */
package com.tridium.seriestransform.interval;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("auto"),
    @Range("custom"),
    @Range("fiveMin"),
    @Range("fifteenMin"),
    @Range("thirtyMin"),
    @Range("hourly"),
    @Range("daily"),
    @Range("monthly"),
    @Range("yearly"),
    @Range("none")
  }
)
public final class BSeriesIntervalEnum
  extends BFrozenEnum
{
  // These values must stay in the same order as the @Range list, because each instance below is
  // built from one of them and switch statements elsewhere match on them.
  public static final int AUTO         = 0;
  public static final int CUSTOM       = 1;
  public static final int FIVE_MIN     = 2;
  public static final int FIFTEEN_MIN  = 3;
  public static final int THIRTY_MIN   = 4;
  public static final int HOURLY       = 5;
  public static final int DAILY        = 6;
  public static final int MONTHLY      = 7;
  public static final int YEARLY       = 8;
  public static final int NONE         = 9;
  
  // Each choice has exactly one instance, so code can compare with == against these fields, as the
  // quantization cursor does.
  public static final BSeriesIntervalEnum auto         = new BSeriesIntervalEnum(AUTO);
  public static final BSeriesIntervalEnum custom       = new BSeriesIntervalEnum(CUSTOM);
  public static final BSeriesIntervalEnum fiveMin      = new BSeriesIntervalEnum(FIVE_MIN);
  public static final BSeriesIntervalEnum fifteenMin   = new BSeriesIntervalEnum(FIFTEEN_MIN);
  public static final BSeriesIntervalEnum thirtyMin    = new BSeriesIntervalEnum(THIRTY_MIN);
  public static final BSeriesIntervalEnum hourly       = new BSeriesIntervalEnum(HOURLY);
  public static final BSeriesIntervalEnum daily        = new BSeriesIntervalEnum(DAILY);
  public static final BSeriesIntervalEnum monthly      = new BSeriesIntervalEnum(MONTHLY);
  public static final BSeriesIntervalEnum yearly       = new BSeriesIntervalEnum(YEARLY);
  public static final BSeriesIntervalEnum none         = new BSeriesIntervalEnum(NONE);
  
  //region Type 
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BSeriesIntervalEnum.class);
  //endregion Type 
    
  public static BSeriesIntervalEnum make(int ordinal)
  {
    // The lookup goes through the range held by auto; all instances share one range, so any of
    // them would serve.
    return (BSeriesIntervalEnum)auto.getRange().get(ordinal, false);
  }
  
  public static BSeriesIntervalEnum make(String tag)
  {
    // Finds an instance by its tag, such as "hourly", rather than by its ordinal.
    return (BSeriesIntervalEnum)auto.getRange().get(tag);
  }
    
  // The constructor is private and only the ten static fields call it, so no other instances can
  // be created.
  private BSeriesIntervalEnum(int ordinal)
  {
    super(ordinal);
  }
  
  // Matches the default value of the desc property on the series interval component.
  public static final BSeriesIntervalEnum DEFAULT = auto;
}
