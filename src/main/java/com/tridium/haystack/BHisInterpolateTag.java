/*
 * Computes the Haystack hisInterpolate tag for a control point from the kind of history extension
 * attached to it. Interval histories map to "linear" and change-of-value histories map to "cov".
 * Points without a recognised history extension get no tag. getDefaultValue reports "cov".
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BIntervalHistoryExt;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Haystack hisInterpolate tag.
 */
@NiagaraType
@NiagaraProperty(
  name="validity",
  type="BTagRuleCondition",
  defaultValue="new BIsTypeCondition(BControlPoint.TYPE)",
  override=true
)
public class BHisInterpolateTag extends BTagInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHisInterpolateTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BControlPoint )
    {
      // Get first history ext found to determine matching hisInterpolate type value
      SlotCursor<Property> c = ((BControlPoint)entity).getProperties();
      // Only the first property holding a history extension is examined. When a point has several,
      // later ones never affect the value.
      if( c.next(BHistoryExt.class) )
      {
        BHistoryExt ext = (BHistoryExt)c.get();
        // A history extension that is neither interval nor COV falls through and produces no tag.
        if( ext instanceof BIntervalHistoryExt )
          return new Tag(getTagId(), LINEAR);
        else if( ext instanceof BCovHistoryExt )
          return new Tag(getTagId(), COV);
      }
    }
    // This line is reached for non-control-point entities, for points without a history extension,
    // and for unrecognised extension kinds.
    return null;
  }

  @Override
  public BIDataValue getDefaultValue() { return COV; }

// region HistoryInterpolateValues

  private static final BString COV = BString.make("cov");
  private static final BString LINEAR = BString.make("linear");

// endregion HistoryInterpolateValues

//region Properties

  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);

//endregion Properties
}
