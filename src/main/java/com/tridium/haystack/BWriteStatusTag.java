/*
 * Reduces a writable control point's out status to one word tag: ok, disabled, fault, down or
 * unknown. The checks run in a fixed order and the first that matches decides the word, with ok as
 * the result when none match.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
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
 * Point write status (e.g. {ok}, {disabled})
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BIWritablePoint.TYPE)",
  override = true
)

public class BWriteStatusTag extends BTagInfo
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
    // Other entities return null, so only writable control points carry this tag.
    if (entity instanceof BIWritablePoint && entity instanceof BControlPoint)
    {
      BControlPoint point = (BControlPoint) entity;
      // Reads the status of the point's out value, not of any proxy extension or write value.
      BStatus status = point.getOutStatusValue().getStatus();
      // Order matters when several flags are set: a status that is both disabled and in fault
      // reports disabled, because that check comes before the fault check.
      if (status.isOk())
      {
        return new Tag(getTagId(), OK);
      }
      if (status.isDisabled())
      {
        return new Tag(getTagId(), DISABLED);
      }
      if (status.isFault())
      {
        return new Tag(getTagId(), FAULT);
      }
      if (status.isDown())
      {
        return new Tag(getTagId(), DOWN);
      }
      // A null status is the only case reported as unknown.
      if (status.isNull())
      {
        return new Tag(getTagId(), UNKNOWN);
      }
      // A status whose set flags are none of those tested above is reported as ok.
      return new Tag(getTagId(), OK);
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is unknown, whereas getTag falls back to ok for unmatched statuses, so a dynamic
    // tag without a point reads differently from such a point.
    return UNKNOWN;
  }

////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWriteStatusTag.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BString UNBOUND = BString.make("unbound");
  /**
   * Shared string values reused across calls; getTag returns one of these in every branch.
   */
  private static final BString OK = BString.make("ok");
  private static final BString DISABLED = BString.make("disabled");
  private static final BString FAULT = BString.make("fault");
  private static final BString DOWN = BString.make("down");
  private static final BString UNKNOWN = BString.make("unknown");

}
