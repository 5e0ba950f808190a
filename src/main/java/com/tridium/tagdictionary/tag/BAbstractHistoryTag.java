package com.tridium.tagdictionary.tag;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Base for tags that only exist on control points with a history; subclasses decide the tag value
 * from the history id.
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BControlPoint.TYPE)",
  flags = Flags.READONLY | Flags.TRANSIENT,
  override = true
)
public abstract class BAbstractHistoryTag extends BTagInfo
{
//region Property "validity"

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(Flags.READONLY | Flags.TRANSIENT, new BIsTypeCondition(BControlPoint.TYPE), null);

//endregion Property "validity"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractHistoryTag.class);

//endregion Type

//region BTagInfo overrides

  @Override
  public Tag getTag(Entity entity)
  {
    Id tagId = getTagId();

    // The cast relies on isValidFor accepting only control points; a point with no history yields
    // no tag.
    if (isValidFor(entity))
      return BHistoryId.getHistoryIdFromPoint((BControlPoint) entity)
                       .map(historyId -> makeTag(tagId, historyId))
                       .orElse(null);
    else
      return null;
  }

//endregion BTagInfo overrides

//region Abstract methods

  protected abstract Tag makeTag(Id tagId, BHistoryId historyId);

//endregion Abstract methods
}
