/*
 * A frozen enum with two location units, abs (0) and percent (1), used for the x and y units of a
 * layout. Both make methods look the value up through the range of the abs instance, by ordinal or
 * by tag.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLayoutLocationUnits is an ordinal range representing location layout units
 *
 */
public final class BLayoutLocationUnits
  extends BFrozenEnum
{

  public final static int ABS = 0;
  public final static int PERCENT = 1;

  public final static BLayoutLocationUnits abs = new BLayoutLocationUnits(ABS);
  public final static BLayoutLocationUnits percent = new BLayoutLocationUnits(PERCENT);

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BLayoutLocationUnits.class);

  public static BLayoutLocationUnits make(int ordinal)
  {
    return (BLayoutLocationUnits)abs.getRange().get(ordinal, false);
  }

  public static BLayoutLocationUnits make(String tag)
  {
    return (BLayoutLocationUnits)abs.getRange().get(tag);
  }

  private BLayoutLocationUnits(int ordinal)
  {
    super(ordinal);
  }

  /**
   * The default is abs, ordinal 0.
   */
  public final static BLayoutLocationUnits DEFAULT = abs;
}
