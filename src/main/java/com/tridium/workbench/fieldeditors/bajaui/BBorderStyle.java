/*
 * Frozen enum of eight border styles with ordinals 0 to 7. BBorderFE uses these ordinals as the
 * int style values it reads from and passes to BBorder. The eight shared constants are built
 * through the private constructor. The make factories look up those instances through the enum
 * range, by ordinal or by tag.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBorderStyle defines the simple border style enumerations
 */
public final class BBorderStyle extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int NONE   = 0;
  /**
   * The ordinals double as BBorder's int style codes, so changing a number changes how stored
   * borders are read.
   */
  public static final int SOLID  = 1;
  public static final int DOTTED = 2;
  public static final int DASHED = 3;
  public static final int GROOVE = 4;
  public static final int RIDGE  = 5;
  public static final int INSET  = 6;
  public static final int OUTSET = 7;

  /**
   * One instance per ordinal; the make factories resolve to these instances through the range.
   */
  public static final BBorderStyle none   = new BBorderStyle(NONE);
  public static final BBorderStyle solid  = new BBorderStyle(SOLID);
  public static final BBorderStyle dotted = new BBorderStyle(DOTTED);
  public static final BBorderStyle dashed = new BBorderStyle(DASHED);
  public static final BBorderStyle groove = new BBorderStyle(GROOVE);
  public static final BBorderStyle ridge  = new BBorderStyle(RIDGE);
  public static final BBorderStyle inset  = new BBorderStyle(INSET);
  public static final BBorderStyle outset = new BBorderStyle(OUTSET);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorderStyle.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * The factory method to resolve an integer ordinal to
   * a BBorderStyle value.
   *
   * @see javax.baja.sys.BEnumRange
   */
  public static BBorderStyle make(int ordinal)
  {
    // The lookup goes through the range of none, which covers all eight constants of this type;
    // for example, make(3) yields dashed.
    return (BBorderStyle)none.getRange().get(ordinal, false);
  }

  /**
   * Factory method using a String tag.
   * @see javax.baja.sys.BEnum#getTag()
   */
  public static BBorderStyle make(String tag)
  {
    // Resolves by tag through the same range as the ordinal factory.
    return (BBorderStyle)none.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Private constructor.
   */
  private BBorderStyle(int ordinal)
  {
    // Private, so no values exist beyond the constants declared above.
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public static final BBorderStyle DEFAULT = none;

}
