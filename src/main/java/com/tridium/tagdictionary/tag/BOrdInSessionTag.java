/*
 * Tags a mounted space node with its ord in session, which becomes the tag value directly. getTag
 * returns null for anything that is not a BISpaceNode or is not mounted. The validity condition
 * defaults to the BISpaceNode type and can be changed.
 */
package com.tridium.tagdictionary.tag;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BISpaceNode;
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
  defaultValue = "new BIsTypeCondition(BISpaceNode.TYPE)",
  override = true
)
public class BOrdInSessionTag extends BTagInfo
{

  //////////////////////////////////////////////////////////////////////////
  // Property "validity"
  //////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BISpaceNode.TYPE), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdInSessionTag.class);

  @Override
  public Tag getTag(Entity entity)
  {
    // The mount check runs before getOrdInSession, so only nodes that are mounted produce an ord
    // value. Every other entity gets null.
    return entity instanceof BISpaceNode && ((BISpaceNode)entity).isMounted() ? new Tag(getTagId(), ((BISpaceNode)entity).getOrdInSession()) : null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    // The default is BOrd.NULL, which is the same type as the ords getTag returns.
    return BOrd.NULL;
  }
}
