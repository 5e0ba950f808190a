/*
 * Reports which priority level is currently in control of a writable control point as an integer
 * tag. Ordinals 1 through 16 map to the same numbers, and every other ordinal maps to 17, the
 * value also used as the default. The integers are built once as constants and shared by every
 * call.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BIWritablePoint.TYPE)",
  override = true
)
public class BWriteLevelTag
  extends BTagInfo
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*@ The validity property. @*/
  @SuppressWarnings("unused")
  public static final Property validity = newProperty(0, new BIsTypeCondition(BIWritablePoint.TYPE), null);

////////////////////////////////////////////////////////////////
// Override
////////////////////////////////////////////////////////////////
  @Override
  public Tag getTag(Entity entity)
  {
    // Entities that are not both writable and control points get null, meaning the tag is absent
    // for them.
    if (entity instanceof BIWritablePoint && entity instanceof BControlPoint)
    {
      BInteger level;
      // The switch keeps numbers unchanged only for 1 to 16; for example ordinal 8 yields 8, while
      // ordinal 0, ordinal 17 and any ordinal above 17 all yield 17. Cases 0 and 17 repeat the
      // default branch explicitly.
      switch (((BIWritablePoint) entity).getActiveLevel().getOrdinal())
      {
        case 0:
          level = RELINQUISH_DEFAULT;
          break;
        case 1:
          level = LEVEL_1;
          break;
        case 2:
          level = LEVEL_2;
          break;
        case 3:
          level = LEVEL_3;
          break;
        case 4:
          level = LEVEL_4;
          break;
        case 5:
          level = LEVEL_5;
          break;
        case 6:
          level = LEVEL_6;
          break;
        case 7:
          level = LEVEL_7;
          break;
        case 8:
          level = LEVEL_8;
          break;
        case 9:
          level = LEVEL_9;
          break;
        case 10:
          level = LEVEL_10;
          break;
        case 11:
          level = LEVEL_11;
          break;
        case 12:
          level = LEVEL_12;
          break;
        case 13:
          level = LEVEL_13;
          break;
        case 14:
          level = LEVEL_14;
          break;
        case 15:
          level = LEVEL_15;
          break;
        case 16:
          level = LEVEL_16;
          break;
        case 17:
          level = RELINQUISH_DEFAULT;
          break;
        default:
          level = RELINQUISH_DEFAULT;
      }
      // The tag value is one of the shared constants below, never a freshly built integer.
      return new Tag(getTagId(), level);
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // Same value as the fallback in getTag, so a dynamic tag with no point behind it reads as 17.
    return RELINQUISH_DEFAULT;
  }

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWriteLevelTag.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BInteger LEVEL_1 = BInteger.make(1);
  /**
   * Built once at class load so getTag only selects among existing instances.
   */
  private static final BInteger LEVEL_2 = BInteger.make(2);
  private static final BInteger LEVEL_3 = BInteger.make(3);
  private static final BInteger LEVEL_4 = BInteger.make(4);
  private static final BInteger LEVEL_5 = BInteger.make(5);
  private static final BInteger LEVEL_6 = BInteger.make(6);
  private static final BInteger LEVEL_7 = BInteger.make(7);
  private static final BInteger LEVEL_8 = BInteger.make(8);
  private static final BInteger LEVEL_9 = BInteger.make(9);
  private static final BInteger LEVEL_10 = BInteger.make(10);
  private static final BInteger LEVEL_11 = BInteger.make(11);
  private static final BInteger LEVEL_12 = BInteger.make(12);
  private static final BInteger LEVEL_13 = BInteger.make(13);
  private static final BInteger LEVEL_14 = BInteger.make(14);
  private static final BInteger LEVEL_15 = BInteger.make(15);
  private static final BInteger LEVEL_16 = BInteger.make(16);
  /**
   * One past the highest numbered level; it stands for ordinal 0, ordinal 17 and any out-of-range
   * ordinal alike.
   */
  private static final BInteger RELINQUISH_DEFAULT = BInteger.make(17);
}
