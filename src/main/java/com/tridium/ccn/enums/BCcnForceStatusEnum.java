/*
 * Defines a frozen Baja enum of sixteen force levels with ordinals 0 through 15. Each level is one
 * shared instance, so callers compare instances by identity or by ordinal. The int constants give
 * the ordinals and the instances wrap them. The two make factories map an ordinal or a tag back to
 * one of those instances through the enum's range. The constructor is private, so no instances
 * exist beyond the sixteen declared here.
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCcnForceStatusEnum extends BFrozenEnum
{
  /**
   * Each ordinal equals its suffix, so LEVEL_7 is 7. A new level must take the next unused
   * ordinal, 16, and get a matching instance below.
   */
  public static final int LEVEL_0  = 0;
  public static final int LEVEL_1  = 1;
  public static final int LEVEL_2  = 2;
  public static final int LEVEL_3  = 3;
  public static final int LEVEL_4  = 4;
  public static final int LEVEL_5  = 5;
  public static final int LEVEL_6  = 6;
  public static final int LEVEL_7  = 7;
  public static final int LEVEL_8  = 8;
  public static final int LEVEL_9  = 9;
  public static final int LEVEL_10 = 10;
  public static final int LEVEL_11 = 11;
  public static final int LEVEL_12 = 12;
  public static final int LEVEL_13 = 13;
  public static final int LEVEL_14 = 14;
  public static final int LEVEL_15 = 15;

  /**
   * Each instance is built from its int constant. Level0 is also the handle both make overloads
   * use to reach the shared range.
   */
  public static final BCcnForceStatusEnum Level0  = new BCcnForceStatusEnum(LEVEL_0);
  public static final BCcnForceStatusEnum Level1  = new BCcnForceStatusEnum(LEVEL_1);
  public static final BCcnForceStatusEnum Level2  = new BCcnForceStatusEnum(LEVEL_2);
  public static final BCcnForceStatusEnum Level3  = new BCcnForceStatusEnum(LEVEL_3);
  public static final BCcnForceStatusEnum Level4  = new BCcnForceStatusEnum(LEVEL_4);
  public static final BCcnForceStatusEnum Level5  = new BCcnForceStatusEnum(LEVEL_5);
  public static final BCcnForceStatusEnum Level6  = new BCcnForceStatusEnum(LEVEL_6);
  public static final BCcnForceStatusEnum Level7  = new BCcnForceStatusEnum(LEVEL_7);
  public static final BCcnForceStatusEnum Level8  = new BCcnForceStatusEnum(LEVEL_8);
  public static final BCcnForceStatusEnum Level9  = new BCcnForceStatusEnum(LEVEL_9);
  public static final BCcnForceStatusEnum Level10 = new BCcnForceStatusEnum(LEVEL_10);
  public static final BCcnForceStatusEnum Level11 = new BCcnForceStatusEnum(LEVEL_11);
  public static final BCcnForceStatusEnum Level12 = new BCcnForceStatusEnum(LEVEL_12);
  public static final BCcnForceStatusEnum Level13 = new BCcnForceStatusEnum(LEVEL_13);
  public static final BCcnForceStatusEnum Level14 = new BCcnForceStatusEnum(LEVEL_14);
  public static final BCcnForceStatusEnum Level15 = new BCcnForceStatusEnum(LEVEL_15);

  public Type getType() { return TYPE; }
  /**
   * TYPE is what getType returns for every instance, so the type system sees all sixteen levels as
   * this one Baja type.
   */
  public static final Type TYPE = Sys.loadType(BCcnForceStatusEnum.class);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static BCcnForceStatusEnum make(int ordinal)
  {
    // Resolves an ordinal to its shared instance through the range. For example, make(LEVEL_3),
    // which is make(3), returns Level3.
    return (BCcnForceStatusEnum)Level0.getRange().get(ordinal, false);
  }

  public static BCcnForceStatusEnum make(String tag)
  {
    // Looks up by tag instead of ordinal, through the same range the int overload uses.
    return (BCcnForceStatusEnum)Level0.getRange().get(tag);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BCcnForceStatusEnum(int ordinal) { super(ordinal); }
}
