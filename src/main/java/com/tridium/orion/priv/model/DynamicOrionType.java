/*
 * Models an Orion type built at run time from a fixed list of properties, whose objects are
 * BDynamicOrionObjects. The flags are tested as bits, and a property is treated as persistent when
 * bit 2 of its default flags is clear. Key properties are the persistent ones BOrionObject.isKey
 * accepts. The slot list is built once, on first use, from the class slots followed by the
 * properties. The super type is looked up in the station's registry on each call.
 */
package com.tridium.orion.priv.model;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.OrionType;
import com.tridium.orion.Relationship;
import com.tridium.sys.schema.ComplexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.nre.util.Array;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * An Orion type made at run time from its properties: the type of the rows of a query's projection,
 * or of a type read from a remote station. Its objects are BDynamicOrionObjects.
 */
public class DynamicOrionType
  extends ComplexType
  implements OrionType
{
  /** The type of the flags (ABSTRACT 1, FINAL 2, ASSOCIATION 4) with the properties. */
  public DynamicOrionType(BOrionTypeId typeId, BOrionTypeId superTypeId, int flags, Property[] properties)
  {
    super(BDynamicOrionObject.class);
    this.typeId = typeId;
    // A null or null-valued super type id are both stored as null, so getSuperTypeId returns null
    // for either.
    this.superTypeId = superTypeId == null || superTypeId.isNull() ? null : superTypeId;
    this.flags = flags;
    // The array is copied here and again by getProperties, so no caller can change the type's
    // properties.
    this.properties = properties.clone();
  }

  /** A temporary final type of the properties. */
  public DynamicOrionType(Property[] properties)
  {
    // Flags 2 sets only FINAL: such a type is final, not abstract and not an association.
    this(BOrionTypeId.TEMPORARY, null, 2, properties);
  }

  public BOrionSpace getSpace() { return null; }
  public boolean isDynamic() { return true; }
  public BOrionTypeId getOrionTypeId() { return typeId; }
  public BOrionTypeId getSuperTypeId() { return superTypeId; }

  /** The super type, where it is a static type of this station; else null. */
  public OrionType getOrionSuperType()
  {
    // A dynamic super type id cannot be found in the registry, so it yields null.
    if (superTypeId == null || superTypeId.isDynamic()) return null;
    try
    {
      Type t = Sys.getType(superTypeId.getTypeSpec().toString());
      // The base BOrionObject type is not reported as a super type, and any lookup failure also
      // gives null.
      return t instanceof OrionType && t != BOrionObject.TYPE ? (OrionType)t : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * For example flags 6 make the type an association and final, but not abstract.
   */
  public boolean isAssociation() { return (flags & 4) != 0; }
  public boolean isAbstract() { return (flags & 1) != 0; }
  public boolean isFinal() { return (flags & 2) != 0; }

  public Property getProperty(String name)
  {
    for (Property p : properties) if (p.getName().equals(name)) return p;
    return null;
  }

  public Property[] getProperties() { return properties.clone(); }

  public Property[] getPersistentProperties()
  {
    Array<Property> a = new Array<>(Property.class);
    // For example default flags 3 have bit 2 set, so that property is skipped; flags 1 keep it.
    for (Property p : properties) if ((p.getDefaultFlags() & 2) == 0) a.add(p);   // not transient
    return a.trim();
  }

  public Property[] getKey()
  {
    Array<Property> a = new Array<>(Property.class);
    for (Property p : properties) if ((p.getDefaultFlags() & 2) == 0 && BOrionObject.isKey(p)) a.add(p);
    return a.trim();
  }

  public void addRelationship(Relationship rel) { relationships.add(rel); }
  public Relationship[] getRelationships() { return relationships.trim(); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public String getTypeName() { return typeId.getTypeName(); }
  public String getModuleName() { return typeId.getModuleName(); }
  public BModule getModule() { return BModule.make(typeId.getModuleName()); }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(typeId.getModuleName(), typeId.getTypeName()); }
  public String getDisplayName(javax.baja.sys.Context cx) { return typeId.getTypeName(); }

  /** The slots of a dynamic object: those of its class, then the type's properties. */
  public synchronized List<Slot> getSlots()
  {
    // Built once under the lock; because properties never change, the cached list stays valid.
    if (slots == null)
    {
      List<Slot> list = new ArrayList<>(super.getSlots());
      Collections.addAll(list, properties);
      slots = Collections.unmodifiableList(list);
    }
    return slots;
  }

  public Slot getSlot(String name)
  {
    // Class slots come first, so a class slot shadows a property of the same name.
    for (Slot s : getSlots()) if (s.getName().equals(name)) return s;
    return null;
  }

  public Property[] getFrozenProperties() { return getProperties(); }

  public BObject getInstance() { return new BDynamicOrionObject(this); }

  /**
   * Dynamic types match only themselves, even with equal ids; any other type is checked through
   * the class schema.
   */
  public boolean is(Type t) { return t == this || (t != null && !(t instanceof DynamicOrionType) && super.is(t)); }

  public String toString() { return typeId.encodeToString(); }

  private final BOrionTypeId typeId;
  private final BOrionTypeId superTypeId;
  private final int flags;
  private final Property[] properties;
  private final Array<Relationship> relationships = new Array<>(Relationship.class);
  private List<Slot> slots;
}
