/*
 * Computes the Haystack curStatus tag for control points by turning the status of the point's out
 * value into one of six fixed strings. The validity property limits the tag to control points.
 * getTag works out the value for each entity, and getDefaultValue reports "unknown".
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Haystack curStatus tag.
 */
@NiagaraType
@NiagaraProperty(
  name="validity",
  type="BTagRuleCondition",
  defaultValue="new BIsTypeCondition(BControlPoint.TYPE)",
  override=true
)
public class BCurStatusTag extends BTagInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCurStatusTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BControlPoint )
    {
      // The status comes from the point's out value, so it reflects the output slot rather than
      // any input or extension.
      BStatus status = ((BControlPoint)entity).getOutStatusValue().getStatus();
      // The checks run in a fixed order and the first match wins, so a status with several flags
      // set maps to the earliest one. For example, a status that is both fault and stale yields
      // "fault". A status that matches none of the checks falls through to "ok".
      if( status.isOk() )
        return new Tag(getTagId(), OK);
      else if( status.isDisabled() )
        return new Tag(getTagId(), DISABLED);
      else if( status.isFault() )
        return new Tag(getTagId(), FAULT);
      else if( status.isDown() )
        return new Tag(getTagId(), DOWN);
      else if( status.isNull() )
        return new Tag(getTagId(), UNKNOWN);
      else if( status.isStale() )
        return new Tag(getTagId(), STALE);
      else // default
        return new Tag(getTagId(), OK);
    }
    // Entities that are not control points get no tag at all.
    return null;
  }

  @Override
  public BIDataValue getDefaultValue() { return UNKNOWN; }

// region StatusValues

  private static final BString OK = BString.make("ok");
  private static final BString DISABLED = BString.make("disabled");
  private static final BString FAULT = BString.make("fault");
  private static final BString DOWN = BString.make("down");
  private static final BString UNKNOWN = BString.make("unknown");
  private static final BString STALE = BString.make("stale");

// endregion StatusValues

//region Properties

  public static final Property validity = newProperty(0, new BIsTypeCondition(BControlPoint.TYPE), null);

//endregion Properties
}
