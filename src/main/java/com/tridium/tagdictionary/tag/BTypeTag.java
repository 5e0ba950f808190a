package com.tridium.tagdictionary.tag;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * BTypeTag is a tag definition whose value is the type of the tagged object.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "validity",
  type = "BTagRuleCondition",
  defaultValue = "new BIsTypeCondition(BObject.TYPE)",
  flags = 3,
  override = true
)
public class BTypeTag
  extends BTagInfo
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Slot: validity
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>validity</code> property.
   *
   * @see    BTagInfo#validity
   */
  @SuppressWarnings("unused")
  public static final Property validity = newProperty(3, new BIsTypeCondition(BObject.TYPE), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @SuppressWarnings("unused")
  @Override public Type getType() { return TYPE; }
  /**
   * Type for the <code>BTypeTag</code> type.
   */
  public static final Type TYPE = Sys.loadType(BTypeTag.class);

  ////////////////////////////////////////////////////////////////
  // BTagInfo
  ////////////////////////////////////////////////////////////////

  /**
   * The default value is an empty string.
   */
  @Override
  public BIDataValue getDefaultValue()
  {
    // This is what the definition reports before it has an entity; getTag computes the real value
    // per entity.
    return BString.make("");
  }

  /**
   * Create a tag taking the type of the object as the value, or an empty string
   * if the entity is not a BObject.
   */
  @Override
  public Tag getTag(Entity entity)
  {
    // Each call builds a new Tag under this definition's id, so the value always reflects the
    // entity's current type.
    Id id = getTagId();
    // Only a BObject carries a Type, so any other Entity gets the empty default value instead of
    // failing.
    if (entity instanceof BObject)
    {
      // The value is the Type's string form, not the Type itself, so it can be stored and compared
      // as a plain BString.
      return new Tag(id, BString.make(((BObject)entity).getType().toString()));
    }
    else
    {
      return new Tag(id, BString.DEFAULT);
    }

  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
