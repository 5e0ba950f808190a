package com.tridium.workbench.shell;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This represents a font size choice
 */
public final class BFontSize
        extends BFrozenEnum
{

  /**
   * Factory method to create a FontSize from a ordinal.
   */
  public static BFontSize make(int ordinal)
  {
    // The range is taken from the normal instance and covers every value of this enum, NORMAL (0)
    // and LARGE (1).
    return (BFontSize)normal.getRange().get(ordinal, false);
  }

  /**
   * Factory method to create a FontSize from a string tag
   */
  public static BFontSize make(String tag)
  {
    return (BFontSize)normal.getRange().get(tag);
  }

  public final static int NORMAL = 0;
  /**
   * These ordinals must match the instances below.
   */
  public final static int LARGE = 1;

  /**
   * Default instances for each different size
   */
  public final static BFontSize normal = new BFontSize(NORMAL);
  public final static BFontSize large = new BFontSize(LARGE);

  /**
   * Type
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFontSize.class);

  /**
   * Normal size is used when nothing else is chosen.
   */
  public static final BFontSize DEFAULT = normal;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor, private
   */
  private BFontSize(int ordinal) { super(ordinal); }

}
