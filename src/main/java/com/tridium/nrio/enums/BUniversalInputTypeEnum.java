package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUniversalInputTypeEnum.
 * 
 */
public final class BUniversalInputTypeEnum
  extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Factory Methods

  public static BUniversalInputTypeEnum make(int ordinal)
  {
    // An unlisted ordinal such as 4 comes back as a dynamic entry rather than throwing, so callers
    // cannot assume one of the five fields.
    return (BUniversalInputTypeEnum)undefined.getRange().get(ordinal, false);
  }

  public static BUniversalInputTypeEnum make(String tag)
  {
    return (BUniversalInputTypeEnum)undefined.getRange().get(tag);
  }

  //endregion Factory Methods

  //region Constructor

  private BUniversalInputTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  //endregion Constructor

  //region Static Ordinal Definitions

  // ordinal 4 is not used
  public static final int UNDEFINED       = 0;
  public static final int DI_NORMAL       = 1;
  public static final int DI_HIGH_SPEED   = 2;
  public static final int AI_RESISTIVE    = 3;
  /**
   * Jumps from 3 to 5, so an ordinal cannot double as an index into a five-element array or be
   * treated as a count of types.
   */
  public static final int AI_0TO_10_VDC   = 5;

  //endregion Static Ordinal Definitions

  //region Static Value Definitions

  public static final BUniversalInputTypeEnum undefined       = new BUniversalInputTypeEnum(UNDEFINED);   
  public static final BUniversalInputTypeEnum di_Normal       = new BUniversalInputTypeEnum(DI_NORMAL);
  public static final BUniversalInputTypeEnum di_HighSpeed    = new BUniversalInputTypeEnum(DI_HIGH_SPEED);
  public static final BUniversalInputTypeEnum ai_Resistive    = new BUniversalInputTypeEnum(AI_RESISTIVE);
  /**
   * The ordinal is 5, not 4, although this is the fifth value.
   */
  public static final BUniversalInputTypeEnum ai_0to10_vdc    = new BUniversalInputTypeEnum(AI_0TO_10_VDC);

  //endregion Static Value Definitions

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUniversalInputTypeEnum.class);

  //endregion Type

}
