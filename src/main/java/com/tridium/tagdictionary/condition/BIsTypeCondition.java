/*
 * Condition that passes for Niagara objects whose type is, or extends, the type named by the
 * objectType spec. test or testIdealMatch resolves the spec to a Type on first use and caches it
 * in matchType, and changed() clears that cache whenever objectType changes. A null spec makes
 * both tests return false.
 */
package com.tridium.tagdictionary.condition;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

/**
 * Applies a condition to content that is of a certain Niagara object type.
 */
@NiagaraType
@NiagaraProperty(
  name = "objectType",
  type = "BTypeSpec",
  defaultValue = "BTypeSpec.NULL",
  facets = {@Facet(name = "\"showAbstract\"", value = "BBoolean.TRUE"),
            @Facet(name = "\"showInterface\"", value = "BBoolean.TRUE")}
)
public class BIsTypeCondition
  extends BTagRuleCondition
{
  public BIsTypeCondition() {}

  // Only the type's spec is stored, so the Type is resolved again on the first test.
  public BIsTypeCondition(Type type) { super(); setObjectType(type.getTypeSpec()); }

  /**
   * Slot-path for the {@code objectType} property.
   */
  public static final Property objectType = newProperty(0, BTypeSpec.NULL,
    BFacets.make(
      BFacets.make("showAbstract", BBoolean.TRUE),
      BFacets.make("showInterface", BBoolean.TRUE)));
  //@formatter:off
  /**
  * Get the {@code objectType} property.
     * @see #objectType
   */
  public BTypeSpec getObjectType() { return (BTypeSpec)get(objectType); }

  /**
   * Set the {@code objectType} property.
   * @see #objectType
   */
   public void setObjectType(BTypeSpec v) { set(objectType, v, null); }
   //@formatter:on

  @Override
  public void changed(Property p, Context cx)
  {
    // Unlike in the filter conditions, the cache is cleared in any context, decoding included.
    if (p == objectType)
    {
      matchType = null;
    }
  }

  @Override
  public boolean test(Entity entity)
  {
    if (getObjectType().isNull()) return false;
    if (matchType == null) matchType = getObjectType().getResolvedType();

    if (entity instanceof BObject)
    {
      // is() accepts subtypes: if objectType names a base type, an object of any subclass of it
      // passes.
      return ((BObject)entity).getType().is(matchType);
    }
    else return false;
  }

  @Override
  public boolean testIdealMatch(Type baseType)
  {
    if (getObjectType().isNull()) return false;
    if (matchType == null) matchType = getObjectType().getResolvedType();

    // Unlike test, this needs the exact type, so a subtype of matchType gives false here.
    return baseType.equals(matchType);
  }

  @Override
  public String toString(Context cx)
  {
    // Display text is "Is " followed by the spec's own string form.
    return "Is " + getObjectType().toString();
  }

  // Resolved Type of objectType; it is null until the first test and again after objectType
  // changes.
  private Type matchType;

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsTypeCondition.class);
}
