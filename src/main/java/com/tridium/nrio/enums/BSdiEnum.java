package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSdiEnum.
 *
 */
public final class BSdiEnum
  extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Factory Methods

  public static BSdiEnum make(int ordinal)
  {
    // Passing false lets an unknown ordinal come back as a dynamic entry rather than one of the
    // four fields below.
    return (BSdiEnum)closed.getRange().get(ordinal, false);
  }

  public static BSdiEnum make(String tag)
  {
    return (BSdiEnum)closed.getRange().get(tag);
  }

  //endregion Factory Methods

  //region Constructor

  private BSdiEnum(int ordinal)
  {
    super(ordinal);
  }

  //endregion Constructor

  //region Static Ordinal Definitions

  public static final int CLOSED  = 0;
  public static final int SHORTED = 1;
  public static final int OPEN    = 2;
  /**
   * Only CLOSED counts as active; shorted, open and cut all read as inactive.
   */
  public static final int CUT     = 3;

  //endregion Static Ordinal Definitions

  //region Static Value Definitions

  public static final BSdiEnum closed  = new BSdiEnum(CLOSED);
  public static final BSdiEnum shorted = new BSdiEnum(SHORTED);
  public static final BSdiEnum open    = new BSdiEnum(OPEN);
  public static final BSdiEnum cut     = new BSdiEnum(CUT);

  //endregion Static Value Definitions

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSdiEnum.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Is this the active ordinal (i.e. closed)
   */
  public boolean isActive()
  {
    // Compares the ordinal, so a dynamic entry from make(int) is inactive unless its ordinal is 0.
    return getOrdinal() == CLOSED;
  }

}
