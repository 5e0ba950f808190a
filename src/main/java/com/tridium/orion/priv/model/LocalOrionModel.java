/*
 * Collects OrionTypes into a model, kept both in insertion order and by type id, and checks them
 * on commit. Types enter through addType, whether called directly, through mergeModel or through
 * getType with add set, until commit succeeds; after that addType throws. Commit first checks
 * every type's ref targets and identity key against the model, then walks each type's super type
 * chain for cycles, and only then marks the model committed. getDependentTypes and the dump
 * methods scan the same ordered list without changing it.
 */
package com.tridium.orion.priv.model;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BRef;
import com.tridium.orion.BTypeDependency;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionModel;
import com.tridium.orion.OrionType;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.Property;

/**
 * LocalOrionModel is used to group a set of related OrionTypes.
 * Once commited, each type is resolved against the model.
 */
public class LocalOrionModel implements OrionModel
{
  /**
   * Set by the public constructor; the protected constructor leaves it null.
   */
  private BOrionSpace space;

  public LocalOrionModel(BOrionSpace space)
  {
    this.space = space;
  }

  protected LocalOrionModel()
  {
  }

  ////////////////////////////////////////////////////////////////////////
  // Commit
  ////////////////////////////////////////////////////////////////////////

  /**
   * Commit the model.
   */
  public LocalOrionModel commit()
  {
    // Every type is resolved before any hierarchy check runs; if either pass throws, committed
    // stays false and more types can still be added.
    for (int i = 0; i < typeList.size(); ++i)
    {
      OrionType t = (OrionType) typeList.get(i);
      resolve(t);
    }
    for (int i = 0; i < typeList.size(); ++i)
    {
      OrionType t = (OrionType) typeList.get(i);
      validateTypeHierarchy(t);
    }
    committed = true;
    return this;
  }

  /**
   * Resolve refs and verify the type has an identity property.
   */
  private void resolve(OrionType type)
  {
    // Once any property is a key, hasKey stays true, so later non-key properties cannot clear it.
    boolean hasKey = false;
    Property[] properties = type.getProperties();
    for (int i = 0; i < properties.length; ++i)
    {
      resolve(type, properties[i]);
      if (!hasKey) hasKey = BOrionObject.isKey(properties[i]);
    }
    // Association types are exempt; any other type without a key property fails the whole commit.
    if (!type.isAssociation() && !hasKey)
      throw new OrionException("Non-association types must have at least one identity property. (" + type.getOrionTypeId() + ")");
  }

  /**
   * Resolve refs.
   */
  private void resolve(OrionType type, Property p)
  {
    // Only BRef properties are checked. The ref's default value carries the target type id, which
    // must already be in idMap, so every target must be added before commit, in any order.
    if (p.getType()==BRef.TYPE)
    {
      BRef ref = (BRef) p.getDefaultValue();
      BOrionTypeId targetTypeId = ref.getTargetOrionTypeId();
      OrionType targetType = getType(targetTypeId);
      if (targetType==null)
        throw new OrionException("Cannot resolve target type for ref " + type.getTypeName() + "." + p.getName() + "->" + targetTypeId);
      Object o = null;
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // Type methods
  ////////////////////////////////////////////////////////////////////////

  /**
   * Add a new type to this model.
   * @throws OrionException if the model is already committed.
   */
  public OrionType addType(OrionType newType)
  {
    if (committed)
      throw new OrionException("Cannot add " + newType.getOrionTypeId() + " to the local model.  The model has already been committed.");

    OrionType mtype = newType;

    // A duplicate id appends a second list entry while idMap keeps only the later type, so getType
    // and the ordered list can then disagree.
    typeList.add(mtype);
    idMap.put(mtype.getOrionTypeId(), mtype);
    return mtype;
  }

  /**
   * Merge types from another model into this model.
   */
  public void mergeModel(OrionModel model)
  {
    // Each type goes through addType, so merging into a committed model throws on its first type,
    // and types added before a failure stay added.
    OrionType[] types = model.getTypes();
    for (int i = 0; i < types.length; ++i)
      addType(types[i]);
  }

  public OrionType[] getTypes()
  {
    return (OrionType[]) typeList.trim();
  }

  public OrionType getType(BOrionTypeId id)
  {
    return idMap.get(id);
  }

  public OrionType getType(OrionType type, boolean add)
  {
    // A type already present under the same id is returned in place of the passed instance, and
    // nothing is added.
    OrionType modelType = getType(type.getOrionTypeId());
    if (modelType != null)
      return modelType;
    if (add)
      return addType(type);
    return null;
  }

  /**
   * Return all the types that have a ref to the given base type.
   */
  public BTypeDependency[] getDependentTypes(OrionType baseType)
  {
    BOrionTypeId baseTypeId = baseType.getOrionTypeId();
    Array<BTypeDependency> temp = new Array<>(BTypeDependency.class);
    for (Iterator<OrionType> i = typeList.iterator(); i.hasNext();)
    {
      OrionType type = i.next();
      Property props[] = type.getProperties();
      for (int j = 0; j < props.length; ++j)
      {
        Property p = props[j];
        // One dependency is recorded for each matching ref property, so a type with two refs to
        // the base yields two entries. Each entry names the base type's first key property.
        if (p.getType() == BRef.TYPE)
        {
          BRef def = (BRef) p.getDefaultValue();
          if (def.getTargetOrionTypeId().equals(baseTypeId))
            temp.add(
              BTypeDependency.make(
                type.getOrionTypeId(),
                p.getName(),
                baseType.getOrionTypeId(),
                baseType.getKey()[0].getName()
              )
            );
        }
      }
    }
    return (BTypeDependency[]) temp.trim();
  }


  public void dump()
  {
    // Flushed but not closed, so System.out stays usable after the dump.
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(PrintWriter out)
  {
    out.println("LocalOrionModel");
    for (Iterator<OrionType> i = typeList.iterator(); i.hasNext();)
    {
      OrionType t = i.next();
      dump(out, t);
      out.println();
    }
  }

  public static void dump(PrintWriter out, OrionType type)
  {
    String name = type.getTypeName();
    BOrionTypeId id = type.getOrionTypeId();
    Property[] identity = type.getKey();
    BOrionTypeId superTypeId = type.getSuperTypeId();
    OrionType superType = type.getOrionSuperType();
    Property[] props = type.getProperties();
    out.println("  " + name + ": " + id);
    if (identity != null)
    {
      out.print("    identity=");
      // Separates names with commas, so keys a and b print as "identity=a, b".
      boolean first = true;
      for (int i = 0; i < identity.length; ++i)
      {
        if (!first) out.print(", ");
        first = false;
        out.print(identity[i].getName());
      }
      out.println();
    }
    out.println("    abstract=" + type.isAbstract());
    out.println("    final=" + type.isFinal());
    // A super type id with no super type object prints with UNRESOLVED after it.
    if (superTypeId != null)
    {
      if (superType != null)
        out.println("    super type=" + superType);
      else
        out.println("    super type=" + superTypeId + " UNRESOLVED");
    }
    out.println("    properties:");
    for (int i = 0; i < props.length; ++i)
    {
      out.print("      " + props[i]);
      if (props[i].getType() == BRef.TYPE)
        out.print(" " + props[i].getDefaultValue());
      out.println();
    }
  }

  /**
   * Throw an OrionException if the type hierarchy contains a cycle.
   */
  public void validateTypeHierarchy(OrionType type)
  {
    HashMap<BOrionTypeId, OrionType> hierarchy = new HashMap<>();
    // Each type id seen on the chain is recorded. For A extends B extends A, A and B are stored,
    // then A is met again and the commit throws. The loop ends when a type has no super type.
    for (OrionType t = type; t != null; t = t.getOrionSuperType())
    {
      if (hierarchy.get(t.getOrionTypeId()) != null)
        throw new OrionException("Cycle detected in type hierarchy for " + type.getOrionTypeId());
      hierarchy.put(t.getOrionTypeId(), t);
    }
  }

  /**
   * Insertion order here sets the order used by commit, dump and getDependentTypes.
   */
  Array<OrionType> typeList = new Array<>(OrionType.class);
  HashMap<BOrionTypeId, OrionType> idMap = new HashMap<>();

  private boolean committed = false;
}
