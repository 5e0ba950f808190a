package com.tridium.orion;

import com.tridium.orion.priv.model.OrionIntrospector;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.rdb.ddl.BClustered;
import javax.baja.rdb.ddl.BOnDelete;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrionObject is the base class of Orion objects.
 *
 * Facets read from properties:
 *   key: boolean             // Property is part of key.
 *   unique: boolean          // Property has a unique (alternate key) index.
 *   indexed: boolean         // Property has a non-unique index.
 *   clob: boolean            // For SQL Strings only - large
 *   clustered: boolean       // Property has a clustered index.
 *   width: int               // For SQL Strings only - size
 *   descending: boolean      // Applies only to indexed property.
 */
public abstract class BOrionObject extends BComponent implements BIOrionObject
{

///////////////////////////////////////////
// Nav
///////////////////////////////////////////

  public String getNavDisplayName(Context cx) { return toDisplayString(cx); }

  public BOrd getNavOrd()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    BOrd result = BOrd.make(space.getNavOrd(), getOrdInSpace());
    result = result.normalize();
    return result;
  }

///////////////////////////////////////////
// Methods
///////////////////////////////////////////

  /**
   * Used to initialize a slot. Same as <code>set</code>, but does not
   * mark the property as modified.
   */
  public void init(Property p, BValue value)
  {
    set(p, value, INIT_CONTEXT);
  }

  /**
   * Copy the state of the given object. Only the state is copied. Handle
   * is not copied.
   */
  public void copyFrom(BIOrionObject obj)
  {
    // Types are compared by their string form, so two objects of the same named type pass even if
    // their type objects differ.
    if (!getOrionType().toString().equals(obj.getOrionType().toString()))
      throw new OrionException("Type mismatch: " + obj.getOrionType() + " != " + getOrionType());

    // default implementation
    if (obj instanceof BOrionObject)
    {
      // Another BOrionObject is copied whole as a component. Any other implementation is copied
      // property by property, over this object's Orion type properties only.
      copyFrom((BComplex)obj);
    }
    else
    {
      Property[] props = getOrionType().getProperties();
      for(int i=0; i<props.length; i++)
      {
          set(props[i], obj.get(props[i]));
      }
    }
  }

  /**
   * Return true if any of the properties are modified.
   */
  public boolean isModified()
  {
    // Summary flag set by changed() and setModified(); cleared by clearAllModified, and recomputed
    // from the per-property bits when setModified clears a property.
    return modified;
  }

  /**
   * Return if the given property is modified.
   * The flag can be cleared by calling clearAllModified()
   * or setModified(Property, false).
   */
  public boolean isModified(Property p)
  {
    return (getFlags(p) & MODIFIED) != 0;
  }

  /**
   * Set the given property's modified state.
   */
  public void setModified(Property p, boolean mod)
  {
    if (mod)
    {
      modified = true;
      setFlags(p, getFlags(p)|MODIFIED);
    }
    else
    {
      setFlags(p, getFlags(p)&~MODIFIED);
      // Clearing one property rescans the others, so the summary stays true while any frozen
      // property is still flagged.
      modified = anyModified();
    }
  }

  /**
   * Check if any properties are modified.
   */
  private boolean anyModified()
  {
    Property[] props = ((OrionType)getType()).getProperties();
    for(int i=0; i<props.length; i++)
    {
      Property p = props[i];
      // Only frozen (declared) properties are tracked. Dynamic slots never count as modified.
      if (!p.isFrozen()) continue;
      if (!isModified(p)) continue;
      return true;
    }
    return false;
  }

  /**
   * Set all frozen non-key properties to be modified.
   */
  public void setAllModified()
  {
    Property[] props = getOrionType().getProperties();
    for(int i=0; i<props.length; i++)
    {
      Property p = props[i];
      if (!p.isFrozen()) continue;
      // Key properties are never flagged, so a full update does not touch the key columns.
      if (isKey(p)) continue;
      setFlags(p, getFlags(p)|MODIFIED);
      modified = true;
    }
  }

  /**
   * Clear all modified flags.
   */
  public void clearAllModified()
  {
    Property[] props = ((OrionType)getType()).getProperties();
    for(int i=0; i<props.length; i++)
    {
      Property p = props[i];
      if (!p.isFrozen()) continue;
      setFlags(p, getFlags(p)&~MODIFIED);
    }
    modified = false;
  }

  /**
   * Display the displayId properties, or the key properties
   * when none is marked as displayId.
   */
  public String toDisplayString(Context cx)
  {
    OrionType type = getOrionType();
    Property[] dps = type.getProperties();
    int displayCount = 0;
    StringBuffer s = new StringBuffer(64);
    for(int i=0; i<dps.length; i++)
    {
      // displayId properties are joined with ", " in property order. With an OrionSession context,
      // refs are rendered through the session.
      if (!isDisplayId(dps[i])) continue;
      if (displayCount != 0) s.append(", ");
      if (cx instanceof OrionSession && dps[i].getType() == BRef.TYPE)
        s.append(((BRef)get(dps[i])).toDisplayString((OrionSession)cx));
      else
        s.append(get(dps[i]).toString(cx));
      displayCount++;
    }
    // Falls back to the key properties when none is marked displayId. The result is an empty
    // string when the type has no key either.
    if (displayCount == 0)
    {
      dps = type.getKey();
      for(int i=0; i<dps.length; i++)
      {
        if (i != 0) s.append(", ");
        if (cx instanceof OrionSession && dps[i].getType() == BRef.TYPE)
          s.append(((BRef)get(dps[i])).toDisplayString((OrionSession)cx));
        else
          s.append(get(dps[i]).toString(cx));
      }
    }
    return s.toString();
  }

  /**
   * Throws ClassCastException for an argument that is not a BIOrionObject.
   */
  public boolean equivalent(Object o) { return equivalent(this, (BIOrionObject)o); }
  public static boolean equivalent(BIOrionObject o0, BIOrionObject o1)
  {
    OrionType t0 = o0.getOrionType();
    OrionType t1 = o1.getOrionType();
    // Equivalent means the same type id and equal key values. Non-key properties are ignored,
    // unlike equals() below, which compares every property.
    if (!t0.getOrionTypeId().equals(t1.getOrionTypeId())) return false;
    Property[] keys = t0.getKey();
    for (int i=0; i<keys.length; i++)
    {
      if (!(o0.get(keys[i])).equals(o1.get(keys[i]))) return false;
    }
    return true;
  }

  public static boolean equals(BIOrionObject o0, BIOrionObject o1)
  {
    OrionType t0 = o0.getOrionType();
    OrionType t1 = o1.getOrionType();
    if (!t0.getOrionTypeId().equals(t1.getOrionTypeId())) return false;
    Property[] props = t0.getProperties();
    for (int i=0; i<props.length; i++)
    {
      if (!(o0.get(props[i])).equals(o1.get(props[i]))) return false;
    }
    return true;
  }

  public void changed(Property p, Context cx)
  {
    // These contexts are compared by identity and never mark anything modified, so init(),
    // decoding and copying leave an object clean.
    if (cx == INIT_CONTEXT) return;
    if (cx == Context.decoding) return;
    if (cx == Context.copying) return;

      setFlags(p, getFlags(p)|MODIFIED);
      modified = true;
  }

////////////////////////////////////////////////////////////////
// BIOrionObject
////////////////////////////////////////////////////////////////

  public BOrionSpace getOrionSpace()
  {
    BSpace space = getSpace();
    if (!(space instanceof BOrionSpace)) return null;
    return (BOrionSpace)space;
  }

  private void setOrionSpace(BOrionSpace space)
  {
    BSpace currentSpace = getSpace();
    if (currentSpace != null)
    {
      // Mounting into the same space again is a no-op. Mounting into a different one throws.
      if (currentSpace != space) throw new OrionException("Already mounted.");
      return;
    }
    ComponentSlotMap slotMap = (ComponentSlotMap)fw(1);
    slotMap.mount(space, null, null);
  }

  public BOrionDatabase getOrionDatabase() { return db; }
  public void setOrionDatabase(BOrionDatabase db)
  {
    this.db = db;
    // Passing null only drops the database reference. An object that is already mounted stays in
    // its space.
    if (db != null) setOrionSpace(db.getOrionSpace());
  }

  public Object getHandle() { return getOrdInSpace(); }

  public BOrd getOrdInSpace() { return BOrionScheme.getOrdInSpace(this); }

///////////////////////////////////////////
// BComponent
///////////////////////////////////////////

  public Type getType() { return getTypeFromSpace(TYPE); }
  /**
   * Throws ClassCastException unless the runtime type is an OrionType.
   */
  public final OrionType getOrionType() { return (OrionType)getType(); }
  public final Type getTypeFromSpace(Type type)
  {
    // Returns its argument unchanged.
    return type;
  }

  public BPermissions getPermissions(Context cx)
  {
    // No context, no user, no database or an unregistered type all yield full permissions. Only a
    // registered type restricts access.
    if (cx == null) return BPermissions.all;
    if (cx.getUser() == null) return BPermissions.all;
    BOrionDatabase db = getOrionDatabase();
    if (db == null) return BPermissions.all;
    BOrionType type = db.getType(getOrionType());
    if (type == null) return BPermissions.all;
    return type.getPermissions(cx);
  }

  public BCategoryMask getAppliedCategoryMask()
  {
    BOrionDatabase db = getOrionDatabase();
    if (db == null) return BCategoryMask.WILDCARD;
    // The mask comes from the registered type, not from this object. It is WILDCARD while the
    // object is detached from a database.
    BOrionType type = db.getType(getOrionType());
    if (type == null) return BCategoryMask.WILDCARD;
    return type.getAppliedCategoryMask();
  }

  public BCategoryMask getCategoryMask()
  {
    BOrionDatabase db = getOrionDatabase();
    if (db == null) return BCategoryMask.WILDCARD;
    BOrionType type = db.getType(getOrionType());
    if (type == null) return BCategoryMask.WILDCARD;
    return type.getCategoryMask();
  }

////////////////////////////////////////////////////////////////
// Fw
////////////////////////////////////////////////////////////////

  public Object fw(int x, Object target, Object arg, Object a, Object b)
  {
    switch(x)
    {
      // 702 always takes a fresh snapshot, replacing any earlier one.
      case 702:
        // Take a copy of the current state as the original.
        orig = (BOrionObject)getOrionType().getInstance();
        orig.copyFrom(this);
        return null;

      // 703 snapshots on first use only. Edits made after that do not show up in the returned
      // original values.
      case 703:
        // Lazy load the orig property here.
        if (orig == null)
        {
          orig = (BOrionObject)getOrionType().getInstance();
          orig.copyFrom(this);
        }
        return orig.get((Property)target);

      // 704 expects arg to be a Boolean and sets or clears the NULL bit.
      case 704:
      {
        Property p = (Property)target;
        boolean isNull = ((Boolean)arg).booleanValue();
        setNull(p, isNull);
        return null;
      }
    }

    return super.fw(x, target, arg, a, b);
  }

///////////////////////////////////////////
// Slot Facets
///////////////////////////////////////////

  public static boolean isKey(Property property)
  {
    // Every boolean facet check defaults to false when the facet is absent.
    return property.getFacets().getb("key", false);
  }

  /**
   * Is the original value (db) of this property
   * used to initialize modified values before
   * any modifications are saved?
   */
  public static boolean isDbSourced(Property property)
  {
    return property.getFacets().getb(BOrionObject.DB_SOURCED, false);
  }

  public static boolean isAutoResolve(Property property)
  {
    if (!property.getType().is(BRef.TYPE)) return false;
    return property.getFacets().getb(AUTO_RESOLVE, false);
  }

  /**
   * A property that has been declared as an autokey. The value of the
   * property is automatically incremented upon commit of the orion object.
   */
  public static boolean isIdentity(Property property)
  {
    return property.getFacets().getb(IDENTITY, false);
  }

  /**
   * Has unique index.
   */
  public static boolean isUnique(Property property)
  {
    return property.getFacets().getb(UNIQUE, false);
  }

  /**
   * Has non-unique index.
   */
  public static boolean isIndexed(Property property)
  {
    return property.getFacets().getb(INDEXED, false);
  }

  /**
   * Is index descending property.
   */
  public static boolean isDescending(Property property)
  {
    return property.getFacets().getb(DESCENDING, false);
  }

  /**
   * Is index clustered.
   */
  public static BClustered isClustered(Property property)
  {
    // Three-state: unspecified when the facet is missing, otherwise clustered or nonClustered from
    // its value.
    if (property.getFacets().get(CLUSTERED) == null) return BClustered.unspecified;
    return (property.getFacets().getb(CLUSTERED, false) ?
            BClustered.clustered : BClustered.nonClustered);
  }

  /**
   * For SQL Strings only - size.
   */
  public static int getWidth(Property property)
  {
    // -1 when the property has no width facet.
    return property.getFacets().geti(WIDTH, -1);
  }

  /**
   * For SQL Strings only - large.
   */
  public static boolean isClob(Property property)
  {
    return property.getFacets().getb(CLOB, false);
  }

  public static BOnDelete getOnDelete(Property property)
  {
    // A missing onDelete facet is passed as 0.
    return BOnDelete.make(property.getFacets().geti(ON_DELETE, 0));
  }

  public static boolean isDisplayId(Property property)
  {
    return property.getFacets().getb(DISPLAY_ID, false);
  }

  /**
   * Lifecycle hooks. The defaults return true and do nothing, and subclasses override them as
   * needed.
   */
  public boolean beforeInsert(OrionSession cx) { return true; }
  public void afterInsert(OrionSession cx) { }
  public boolean beforeUpdate(OrionSession cx) { return true; }
  public void afterUpdate(OrionSession cx) { }
  public boolean beforeDelete(OrionSession cx) { return true; }
  public void afterDelete(OrionSession cx) { }

  /**
   * Return if the given property is flagged as null.
   */
  public boolean isNull(Property p)
  {
    return (getFlags(p) & NULL) != 0;
  }

  private void setNull(Property p, boolean isNull)
  {
    if (isNull)
      setFlags(p, getFlags(p)|NULL);
    else
      setFlags(p, getFlags(p)&~NULL);
  }

  /**
   * Get the indexes of this object; none by default.
   */
  public Index[] getIndexes()
  {
    return NO_INDEXES;
  }

  /**
   * Return if this object is auditable; false by default.
   */
  public boolean isAuditable() { return false; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Index[] NO_INDEXES = new Index[0];

///////////////////////////////////////////
// Flags
///////////////////////////////////////////

  public static final int MODIFIED  = 0x10000000;
  /**
   * MODIFIED and NULL are separate bits OR-ed into each property's slot flags, so setting or
   * clearing one leaves the other flags intact.
   */
  public static final int NULL      = 0x20000000;

///////////////////////////////////////////
// Facets
///////////////////////////////////////////

  public static final Context INIT_CONTEXT = new BasicContext();
  public static final String IDENTITY = "identity";
  public static final String KEY = "key";
  public static final String UNIQUE = "unique";
  public static final String INDEXED = "indexed";
  public static final String CLOB = "clob";
  public static final String WIDTH = "width";
  public static final String DESCENDING = "descending";
  public static final String CLUSTERED = "clustered";
  public static final String ON_DELETE = "onDelete";
  public static final String INVERSE = "inverse";
  public static final String DISPLAY_ID = "displayId";
  public static final String AUTO_RESOLVE = "autoResolve";
  public static final String DB_SOURCED = "dbSourced";

////////////////////////////////////////////////////////////////
// Temp
////////////////////////////////////////////////////////////////

  public static BFacets ID_KEY = BFacets.make(KEY, BBoolean.TRUE, IDENTITY, BBoolean.TRUE);

///////////////////////////////////////////
// Metadata and Schema
///////////////////////////////////////////

  private static final Class<?> INTROSPECTOR = OrionIntrospector.class;

  public static final Type TYPE = Sys.loadType(BOrionObject.class);

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  private BOrionDatabase db;
  /**
   * Summary of the per-property MODIFIED bits. See isModified().
   */
  private boolean modified = false;

////////////////////////////////////////////////////////////////
// Temp
////////////////////////////////////////////////////////////////

  // Lazily created copy holding the original values
  private BOrionObject orig;

}
