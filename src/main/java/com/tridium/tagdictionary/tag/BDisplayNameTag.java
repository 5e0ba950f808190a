/*
 * Supplies a string tag holding a complex entity's display name. getTag checks that the entity is
 * a BComplex, asks it for its display name with a null context, and wraps the result under this
 * tag info's id. The validity condition is fixed, read-only and transient, to BComplex, which
 * matches the runtime check.
 */
package com.tridium.tagdictionary.tag;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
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
  defaultValue = "new BIsTypeCondition(BComplex.TYPE)",
  override = true,
  flags = Flags.READONLY | Flags.TRANSIENT
)
public class BDisplayNameTag extends BTagInfo
{
//region Property "validity"

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(Flags.READONLY | Flags.TRANSIENT, new BIsTypeCondition(BComplex.TYPE), null);

//endregion Property "validity"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDisplayNameTag.class);

//endregion Type

//region BTagInfo overrides

  @Override
  public Tag getTag(Entity entity)
  {
    if (!(entity instanceof BComplex)) return null;

    String displayName = ((BComplex) entity).getDisplayName(null);
    // A complex with no display name gets no tag, rather than a tag holding null.
    if (displayName == null) return null;

    return new Tag(getTagId(), BString.make(displayName));
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is an empty string, so it has the same string type as the values getTag builds.
    return BString.make("");
  }

//endregion BTagInfo overrides
}
