/*
 * Derives a kind tag for control points from the point's Baja type, producing the kind strings
 * held as constants on BHsTagDictionary. getTag picks the value for each entity, the overridden
 * validity default limits the tag to control points, and getDefaultValue supplies an empty string
 * value.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * KindTag
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition", defaultValue = "new BIsTypeCondition(BControlPoint.TYPE)",
  override = true
)
public class BKindTag 
  extends BTagInfo
{
  
  public Tag getTag(Entity entity)
  {
    // Entities that are not control points get no tag at all; null is returned rather than a tag
    // carrying the default value.
    if (entity instanceof BControlPoint) {
      Type type = ((BControlPoint) entity).getType();
      // Type.is matches subtypes too, so any boolean point subclass yields Bool, and the boolean
      // check runs before the numeric one.
      if (type.is(BBooleanPoint.TYPE)) {
        return new Tag(getTagId(), BHsTagDictionary.HS_KIND_BOOL);
      }
      else if (type.is(BNumericPoint.TYPE)) {
        return new Tag(getTagId(), BHsTagDictionary.HS_KIND_NUMBER);
      }
      else {
        // Any other control point type, neither boolean nor numeric, falls back to Str.
        return new Tag(getTagId(), BHsTagDictionary.HS_KIND_STR);
      }
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    return BString.DEFAULT;
  }
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //-------------------------------------------------------------------
  // Property "validity"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);
  
  //-------------------------------------------------------------------
  // Type
  //-------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  
  /** The {@code Type} singleton for this class. */
  public static final Type TYPE = Sys.loadType(BKindTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
