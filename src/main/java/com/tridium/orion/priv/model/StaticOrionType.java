package com.tridium.orion.priv.model;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.OrionType;
import com.tridium.orion.Relationship;
import com.tridium.sys.schema.ComplexType;

import javax.baja.nre.util.Array;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * OrionType backed by a static complex type.
 */
public class StaticOrionType extends ComplexType implements OrionType
{
  public StaticOrionType(OrionIntrospector introspector)
  {
    super(introspector);
    association = introspector.association;
  }

  public BOrionSpace getSpace()
  {
    // Static types belong to no space, so this is always null.
    return null;
  }

  /**
   * Always false for a static type.
   */
  public boolean isDynamic()
  {
    return false;
  }

  /**
   * Return the unique orion type id for this type.
   */
  public BOrionTypeId getOrionTypeId()
  {
    // Made on first call and cached; hashCode relies on it, so it must stay stable.
    if (orionTypeId == null)
      orionTypeId = BOrionTypeId.make(this);
    return orionTypeId;
  }

  /**
   * Return the super type orion type id for this type or null
   * if there is no orion super type.
   *
   * @see #getOrionSuperType
   */
  public BOrionTypeId getSuperTypeId()
  {
    OrionType superType = getOrionSuperType();
    if (superType == null) return null;
    return superType.getOrionTypeId();
  }

  /**
   * Return the super type for this type or null.
   * BOrionObject is never returned as a super type.
   */
  public OrionType getOrionSuperType()
  {
    Type superType = getSuperType();
    // BOrionObject and non-orion super types both end the chain, which stops the hierarchy walk in
    // the model.
    if (!(superType instanceof OrionType) || superType == BOrionObject.TYPE) return null;
    return (OrionType) superType;
  }

  /**
   * Return true if this class a BIOrionAssociation
   */
  public boolean isAssociation()
  {
    return association;
  }

  /**
   * Get a declared property by name.
   *
   * @see #getProperties
   */
  public Property getProperty(String name)
  {
    Property[] props = getProperties();
    for (int i = 0; i < props.length; ++i)
      if (props[i].getName().equals(name)) return props[i];
    return null;
  }

  /**
   * Return the frozen properties for this type.
   */
  public Property[] getProperties()
  {
    // Frozen properties are the ones declared on the static class.
    return (Property[]) (Object) getFrozenProperties();
  }

  /**
   * Return the persistent properties for this type.
   * Persistent properties are all properties without the transient flag.
   */
  public Property[] getPersistentProperties()
  {
    Property[] properties = getProperties();
    Array<Property> persist = new Array<>(Property.class);
    for (int i = 0; i < properties.length; ++i)
    {
      Property p = properties[i];
      // Flag bit 2 marks a property as transient; such properties are never persisted.
      if ((p.getDefaultFlags() & 2) == 0) // not transient
        persist.add(p);
    }
    return (Property[]) persist.trim();
  }

  /**
   * Return the properties for this type that make
   * up the types ORION identity. A type may have more
   * than one property in its identity.
   */
  public Property[] getKey()
  {
    // Computed once and cached, so later changes to key flags are not seen.
    if (key == null)
    {
      Property[] properties = getProperties();
      Array<Property> id = new Array<>(Property.class);
      for (int i = 0; i < properties.length; ++i)
      {
        Property p = properties[i];
        // Transient properties are excluded from the key even when marked as key.
        if ((p.getDefaultFlags() & 2) == 0 && BOrionObject.isKey(p)) // not transient
          id.add(properties[i]);
      }
      if (id.size() == 0)
        key = new Property[0]; // only used for BIOrionAssociations
      else
        key = (Property[]) id.trim();
    }
    return key;
  }

  public void addRelationship(Relationship rel)
  {
    relationships.add(rel);
  }

  public Relationship[] getRelationships()
  {
    return (Relationship[]) relationships.trim();
  }

  ////////////////////////
  //  Implementation
  ////////////////////////

  /**
   * Use an identity equals.
   */
  public boolean equals(Object o)
  {
    // Identity equality while hashCode uses the orion type id, so two distinct types with the same
    // id share a hash bucket but never compare equal.
    return o == this;
  }

  public int hashCode()
  {
    return getOrionTypeId().hashCode();
  }

  private BOrionSpace space; // set to null
  private BOrionTypeId orionTypeId;
  private Property[] properties; // not used
  private Property[] key;
  private boolean association;
  private Array<Relationship> relationships = new Array<>(Relationship.class);
}
