/*
 * Supplies a string tag holding a complex entity's slot name. getTag rejects anything that is not
 * a BComplex, reads the name, and wraps it under this tag info's id. The validity condition is
 * read-only and transient, and it is fixed to BComplex to match that check.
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
public class BNameTag
  extends BTagInfo
{
//region Property "validity"

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(Flags.READONLY | Flags.TRANSIENT, new BIsTypeCondition(BComplex.TYPE), null);

//endregion Property "validity"

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameTag.class);

////////////////////////////////////////////////////////////////
// BTagInfo
////////////////////////////////////////////////////////////////

  @Override
  public Tag getTag(Entity entity)
  {
    if (!(entity instanceof BComplex)) return null;
    String name = ((BComplex)entity).getName();
    // A null name gets no tag, instead of a string tag holding null.
    return name == null ? null : new Tag(getTagId(), BString.make(name));
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is an empty string, so it has the same string type as real tag values.
    return BString.make("");
  }
}
