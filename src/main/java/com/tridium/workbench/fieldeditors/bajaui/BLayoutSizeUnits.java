/*
 * A frozen enum of size units: abs (0), percent (1) and pref (2). Both make methods look the value
 * up through the range of the abs instance. In BLayoutFE, pref hides the matching width or height
 * field.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLayoutSizeUnits is an ordinal range representing size layout units
 *
 */
public final class BLayoutSizeUnits
  extends BFrozenEnum
{

  public final static int ABS = 0;
  public final static int PERCENT = 1;
  /**
   * BLayoutFE.setDimension compares raw unit ints against this constant.
   */
  public final static int PREF = 2;

  public final static BLayoutSizeUnits abs = new BLayoutSizeUnits(ABS);
  public final static BLayoutSizeUnits percent = new BLayoutSizeUnits(PERCENT);
  public final static BLayoutSizeUnits pref = new BLayoutSizeUnits(PREF);

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BLayoutSizeUnits.class);

  public static BLayoutSizeUnits make(int ordinal)
  {
    return (BLayoutSizeUnits)abs.getRange().get(ordinal, false);
  }

  public static BLayoutSizeUnits make(String tag)
  {
    return (BLayoutSizeUnits)abs.getRange().get(tag);
  }

  private BLayoutSizeUnits(int ordinal)
  {
    super(ordinal);
  }

  public final static BLayoutSizeUnits DEFAULT = abs;
}
