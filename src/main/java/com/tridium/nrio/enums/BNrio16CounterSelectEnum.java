package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio16CounterSelectEnum.
 *
 */
public final class BNrio16CounterSelectEnum
  extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Factory Methods

  public static BNrio16CounterSelectEnum make(int ordinal)
  {
    // Unlike the other enums here, this uses the one-argument get, so an ordinal other than 0 or 1
    // is not turned into a dynamic entry.
    return (BNrio16CounterSelectEnum)count.getRange().get(ordinal);
  }

  public static BNrio16CounterSelectEnum make(String tag)
  {
    return (BNrio16CounterSelectEnum)count.getRange().get(tag);
  }

  //endregion Factory Methods

  //region Constructor

  private BNrio16CounterSelectEnum(int ordinal)
  {
    super(ordinal);
  }

  //endregion Constructor

  //region Static Ordinal Definitions

  public static final int COUNTER_SELECT = 0;
  /**
   * Tags are count and rate, not the constant names, so make(String) needs "count" or "rate".
   */
  public static final int RATE_SELECT    = 1;

  //endregion Static Ordinal Definitions

  //region Static Value Definitions

  public static final BNrio16CounterSelectEnum count= new BNrio16CounterSelectEnum(COUNTER_SELECT);
  /**
   * The range comes from these fields rather than an annotation, so renaming a field renames its
   * tag.
   */
  public static final BNrio16CounterSelectEnum rate = new BNrio16CounterSelectEnum(RATE_SELECT);

  //endregion Static Value Definitions

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio16CounterSelectEnum.class);

  //endregion Type

}
