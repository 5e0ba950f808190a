/*
 * Defines a frozen enum of three file overwrite policies, all, different and none, with ordinals
 * 0, 1 and 2. Each policy is one shared constant built once, so callers can compare by identity,
 * and make looks a policy up by ordinal or tag through the enum's range.
 */
package javax.baja.platform;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides the set of file overwrite polices.
 */

public final class BOverwritePolicy 
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Static Consts
////////////////////////////////////////////////////////////////

  public static final int ALL       = 0;
  public static final int DIFFERENT = 1;
  public static final int NONE      = 2;
  
  public static final BOverwritePolicy all       = new BOverwritePolicy(ALL);
  public static final BOverwritePolicy different = new BOverwritePolicy(DIFFERENT);
  public static final BOverwritePolicy none      = new BOverwritePolicy(NONE);

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOverwritePolicy.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BOverwritePolicy make(int ordinal)
  {
    // Any constant's range would do; all is used as the anchor, so make(1) returns the different
    // instance.
    return (BOverwritePolicy)all.getRange().get(ordinal, false);
  }
  
  public static BOverwritePolicy make(String tag)
  {
    // Looks the tag up in the same range as make(int) and returns the matching shared constant.
    return (BOverwritePolicy)all.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BOverwritePolicy(int ordinal) { super(ordinal); }

  /**
   * DEFAULT is the same instance as all, not a fourth value, so DEFAULT == all holds.
   */
  public static final BOverwritePolicy DEFAULT = all;
}
