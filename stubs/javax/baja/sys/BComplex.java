// Stand-in for the framework core (javax.baja.sys): a value made of properties. Frozen properties come
// from the type's static slots (defaults copied per instance); dynamic ones are added at run time.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BComplex extends BValue implements BIPropertyContainer
{
  public static final Type TYPE = Sys.loadType(BComplex.class);

////////////////////////////////////////////////////////////////
// Slot definition
////////////////////////////////////////////////////////////////

  private static Class<?> caller()
  {
    return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                  .filter(c -> c != BComplex.class).findFirst().orElse(null));
  }

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, def, facets, caller()); }
  protected static Property newProperty(int flags, BValue def) { return new com.tridium.sys.schema.NProperty(flags, def, null, caller()); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BBoolean.make(def), facets, caller()); }
  protected static Property newProperty(int flags, boolean def) { return new com.tridium.sys.schema.NProperty(flags, BBoolean.make(def), null, caller()); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BInteger.make(def), facets, caller()); }
  protected static Property newProperty(int flags, int def) { return new com.tridium.sys.schema.NProperty(flags, BInteger.make(def), null, caller()); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BLong.make(def), facets, caller()); }
  protected static Property newProperty(int flags, long def) { return new com.tridium.sys.schema.NProperty(flags, BLong.make(def), null, caller()); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BFloat.make(def), facets, caller()); }
  protected static Property newProperty(int flags, float def) { return new com.tridium.sys.schema.NProperty(flags, BFloat.make(def), null, caller()); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BDouble.make(def), facets, caller()); }
  protected static Property newProperty(int flags, double def) { return new com.tridium.sys.schema.NProperty(flags, BDouble.make(def), null, caller()); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return new com.tridium.sys.schema.NProperty(flags, BString.make(def), facets, caller()); }
  protected static Property newProperty(int flags, String def) { return new com.tridium.sys.schema.NProperty(flags, BString.make(def), null, caller()); }

  protected static Action newAction(int flags, BValue paramDefault, BFacets facets) { return new Action(flags, paramDefault, facets, caller()); }
  protected static Action newAction(int flags, BValue paramDefault) { return new Action(flags, paramDefault, null, caller()); }
  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets, caller()); }
  protected static Action newAction(int flags) { return new Action(flags, null, null, caller()); }

  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, null, facets, caller()); }
  protected static Topic newTopic(int flags, Type eventType, BFacets facets) { return new Topic(flags, eventType, facets, caller()); }
  protected static Topic newTopic(int flags) { return new Topic(flags, null, null, caller()); }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /** The slot values, made from the defaults on first use (under a lock of its own, not this object's monitor, which the code's own synchronized methods use). */
  final Map<Property, BValue> values()
  {
    Map<Property, BValue> v = values;
    if (v != null) return v;
    synchronized (valuesLock)
    {
      if (values == null)
      {
        Map<Property, BValue> m = new LinkedHashMap<>();
        for (Slot s : getType().getSlots())
        {
          if (!(s instanceof Property)) continue;
          BValue dv = copyOf(((Property)s).getDefaultValue());
          m.put((Property)s, dv);
          if (dv instanceof BComplex) { ((BComplex)dv).parent = this; ((BComplex)dv).propInParent = (Property)s; }
        }
        values = m;
      }
      return values;
    }
  }
  private final Object valuesLock = new Object();

  private static BValue copyOf(BValue v) { return v instanceof BComplex ? v.newCopy() : v; }

  private void put(Property p, BValue v)
  {
    values.put(p, v);
    if (v instanceof BComplex) { ((BComplex)v).parent = this; ((BComplex)v).propInParent = p; }
  }

  public Slot getSlot(String name)
  {
    if (name == null) return null;
    Slot s = getType().getSlot(name);
    if (s != null) return s;
    for (Property p : values().keySet()) if (name.equals(p.getName())) return p;
    return null;
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    // a dynamic action: an action value held in a property
    if (s instanceof Property && get((Property)s) instanceof BAction) return new Action(name, ((Property)s).getDefaultFlags(), (BAction)get((Property)s));
    return s instanceof Action ? (Action)s : null;
  }

  public Topic getTopic(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Topic ? (Topic)s : null;
  }

  public Property[] getPropertiesArray() { return values().keySet().toArray(new Property[0]); }

  public Property[] getFrozenPropertiesArray()
  {
    return values().keySet().stream().filter(Slot::isFrozen).toArray(Property[]::new);
  }

  public Property[] getDynamicPropertiesArray()
  {
    return values().keySet().stream().filter(Slot::isDynamic).toArray(Property[]::new);
  }

  public Slot[] getSlotsArray()
  {
    List<Slot> list = new ArrayList<>(getType().getSlots());
    for (Property p : values().keySet()) if (p.isDynamic()) list.add(p);
    return list.toArray(new Slot[0]);
  }

  public Action[] getActionsArray()
  {
    return getType().getSlots().stream().filter(Slot::isAction).toArray(Action[]::new);
  }

  public Topic[] getTopicsArray()
  {
    return getType().getSlots().stream().filter(Slot::isTopic).toArray(Topic[]::new);
  }

  public SlotCursor<Property> getProperties() { return new ComplexSlotCursor<>(this, getPropertiesArray()); }
  public SlotCursor<Slot> getSlots() { return new ComplexSlotCursor<>(this, getSlotsArray()); }

  public BComplex loadSlots() { return this; }

  public int getFlags(Slot slot)
  {
    Integer f = flags == null ? null : flags.get(slot);
    return f != null ? f : slot.getDefaultFlags();
  }

  public void setFlags(Slot slot, int f, Context cx)
  {
    checkSetFlags(slot, f, cx);
    if (flags == null) flags = new HashMap<>();
    flags.put(slot, f);
    slotEvent(BComponentEvent.FLAGS_CHANGED, slot, null, cx);
  }

  public void setFlags(Slot slot, int f) { setFlags(slot, f, null); }

  /** Called before a dynamic property is added; throws to refuse it. */
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}

  /** Called before the flags of a slot are set; throws to refuse them. */
  public void checkSetFlags(Slot slot, int flags, Context cx) {}

  public int getSlotCount() { return getSlotsArray().length; }

  public BFacets getSlotFacets(Slot slot)
  {
    BFacets f = slotFacets == null ? null : slotFacets.get(slot);
    return f != null ? f : slot.getFacets();
  }

  /** Give the slot its own facets. */
  public void setFacets(Slot slot, BFacets facets) { setFacets(slot, facets, null); }
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    if (slotFacets == null) slotFacets = new java.util.HashMap<>();
    slotFacets.put(slot, facets);
    slotEvent(BComponentEvent.FACETS_CHANGED, slot, facets, cx);
  }

  private java.util.Map<Slot, BFacets> slotFacets;

////////////////////////////////////////////////////////////////
// Get and set
////////////////////////////////////////////////////////////////

  public BValue get(Property p)
  {
    Map<Property, BValue> v = values();
    p = overridden(v, p);
    if (!v.containsKey(p)) throw new NoSuchSlotException(p == null ? "null" : p.getName());
    return v.get(p);
  }

  public BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public void set(Property p, BValue v, Context cx)
  {
    IPropertyValidator validator = cx == Context.decoding ? null : getPropertyValidator(p, cx);   // a decoded value was taken when saved
    if (validator != null) validator.validateSet(this, p, v, cx);
    store(p, v, cx);
  }

  /** Stores the value after its validator took it. */
  private void store(Property p, BValue v, Context cx)
  {
    Map<Property, BValue> map = values();
    p = overridden(map, p);
    if (!map.containsKey(p)) throw new NoSuchSlotException(p == null ? "null" : p.getName());
    if (v == null) throw new NullPointerException("null value for " + p.getName());
    BValue old = map.get(p);
    if (old == v || (old instanceof BSimple && old.equals(v))) return;   // the value it holds already: nothing changes
    boolean running = this instanceof BComponent && ((BComponent)this).isRunning();
    if (running && old instanceof BComponent) ((BComponent)old).stop();   // a component replaced in a running one stops,
    put(p, v);
    fireChanged(p, cx);
    if (running && v instanceof BComponent) ((BComponent)v).start();     // and the new one starts
  }

  public void set(Property p, BValue v) { set(p, v, null); }
  /** Sets each property to the value at its index, once their validator took them all. */
  public void set(Property[] p, BValue[] v, Context cx)
  {
    IPropertyValidator validator = cx == Context.decoding ? null : getPropertyValidator(p, cx);
    if (validator != null) validator.validateSet(proposal(p, v), cx);
    for (int i = 0; i < p.length; i++) store(p[i], v[i], cx);
  }

  /** The values the complex has, and those proposed for the properties (null for the others), as a validator checks them. */
  Validatable proposal(Property[] p, BValue[] v)
  {
    return new Validatable()
    {
      public BValue getExistingValue(String name) { return get(name); }
      public BValue getExistingValue(Property property) { return get(property); }
      public BValue getProposedValue(Property property) { return getProposedValue(property.getName()); }
      public BValue getProposedValue(String name)
      {
        for (int i = 0; i < p.length; i++) if (p[i].getName().equals(name)) return v[i];
        return null;
      }
    };
  }
  public void set(String name, BValue v) { set(name, v, null); }

  public void set(String name, BValue v, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    set(p, v, cx);
  }

  /** An inherited frozen property that this type declares again stands for the redeclared one. */
  private Property overridden(Map<Property, BValue> map, Property p)
  {
    if (p == null || map.containsKey(p) || p.isDynamic()) return p;
    Slot s = getType().getSlot(p.getName());
    return s instanceof Property ? (Property)s : p;
  }

  /** A change reaches the component that holds this value, and through it that component's links. */
  void fireChanged(Property p, Context cx)
  {
    if (parent != null) parent.fireChanged(propInParent, cx);
  }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BNumber)get(p)).getInt(); }
  public long getLong(Property p) { return ((BNumber)get(p)).getLong(); }
  public float getFloat(Property p) { return ((BNumber)get(p)).getFloat(); }
  public double getDouble(Property p) { return ((BNumber)get(p)).getDouble(); }
  public String getString(Property p) { return ((BString)get(p)).getString(); }

  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setFloat(Property p, float v, Context cx) { set(p, BFloat.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }
  public void setBoolean(Property p, boolean v) { setBoolean(p, v, null); }
  public void setInt(Property p, int v) { setInt(p, v, null); }
  public void setLong(Property p, long v) { setLong(p, v, null); }
  public void setFloat(Property p, float v) { setFloat(p, v, null); }
  public void setDouble(Property p, double v) { setDouble(p, v, null); }
  public void setString(Property p, String v) { setString(p, v, null); }

  public String propertyValueToString(Property p, Context cx) { return get(p).toString(cx); }

  /** Make this a copy of from: its frozen values set, its dynamic properties replaced by copies of from's. */
  /** Copies the property values of the complex (taken as any object, so that a class may add an overload of its own kind). */
  public void copyFrom(BIObject from) { copyFrom((BComplex)from, null); }

  public void copyFrom(BComplex from, Context cx)
  {
    for (Property p : getDynamicPropertiesArray()) remove(p, cx);
    for (Property p : from.getPropertiesArray())
    {
      BValue v = copyOf(from.get(p));
      if (p.isDynamic()) add(p.getName(), v, from.getFlags(p), p.getFacets(), cx);
      else if (getProperty(p.getName()) != null) set(getProperty(p.getName()), v, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    checkAdd(name, value, flags, facets, cx);
    if (cx != Context.decoding && this instanceof BComponent && value instanceof BComponent)   // a decoded tree is checked as it is added, not while built
    {
      BComponent parent = (BComponent)this, kid = (BComponent)value;
      if (!(parent instanceof javax.baja.util.BUnrestrictedFolder) && !kid.isParentLegal(parent)) throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] { parent.getType(), kid.getType() });
      if (!parent.isChildLegal(kid)) throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[] { parent.getType(), kid.getType() });
      if (kid instanceof javax.baja.util.BIRestrictedComponent) ((javax.baja.util.BIRestrictedComponent)kid).checkParentForRestrictedComponent(parent, cx);
    }
    Map<Property, BValue> map = values();
    if (name == null || name.endsWith("?"))
    {
      String base = name == null ? value.getType().getTypeName().toLowerCase() : name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; getSlot(name) != null; i++) name = base + i;
    }
    if (getSlot(name) != null) throw new DuplicateSlotException(name);
    Property p = new com.tridium.sys.schema.NProperty(flags, value, facets, null);
    ((com.tridium.sys.schema.NSlot)p).name = name;
    ((com.tridium.sys.schema.NSlot)p).dynamic = true;
    put(p, value);
    childAdded(p, cx);
    return p;
  }

  public Property add(String name, BValue value, int flags, BFacets facets) { return add(name, value, flags, facets, null); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }
  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, null, cx); }
  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }

  /** Called before a dynamic property is removed; throw to refuse the removal. */
  public void checkRemove(Property property, Context cx) {}

  public void remove(Property p, Context cx)
  {
    if (p != null && p.isDynamic() && values().containsKey(p)) checkRemove(p, cx);
    if (p == null || !p.isDynamic() || !values().containsKey(p)) throw new NoSuchSlotException(p == null ? "null" : p.getName());
    BValue old = values.remove(p);
    childRemoved(p, old, cx);
    if (old instanceof BComplex) { ((BComplex)old).parent = null; ((BComplex)old).propInParent = null; }
  }

  public void remove(Property p) { remove(p, null); }
  public void remove(String name) { remove(getProperty(name), null); }
  public void remove(String name, Context cx) { remove(getProperty(name), cx); }
  public void remove(BComplex child) { remove(child.getPropertyInParent(), null); }
  public void remove(BComplex child, Context cx) { remove(child.getPropertyInParent(), cx); }

  /** Called before a dynamic property is renamed; throws to refuse the new name. */
  public void checkRename(Property property, String newName, Context cx) {}

  public void rename(Property p, String newName, Context cx)
  {
    checkRename(p, newName, cx);
    if (!p.isDynamic()) throw new NoSuchSlotException(p.getName());
    if (getSlot(newName) != null) throw new DuplicateSlotException(newName);
    String old = ((com.tridium.sys.schema.NSlot)p).name;
    ((com.tridium.sys.schema.NSlot)p).name = newName;
    childRenamed(p, old, cx);
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }

  void childAdded(Property p, Context cx) {}
  void childRemoved(Property p, BValue old, Context cx) {}
  void childRenamed(Property p, String oldName, Context cx) {}
  /** A slot's flags or facets changed (a component tells its subscribers). */
  void slotEvent(int id, Slot slot, BValue value, Context cx) {}

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }
  public Property getPropertyInParent() { return propInParent; }
  public String getName() { return propInParent == null ? null : propInParent.getName(); }
  public String getDisplayName(Slot slot, Context cx) { return slot.getDefaultDisplayName(cx); }
  public String getDisplayName(Context cx) { return getName() == null ? getType().getTypeName() : getName(); }

  public BComponent getParentComponent()
  {
    for (BComplex p = parent; p != null; p = p.parent) if (p instanceof BComponent) return (BComponent)p;
    return null;
  }

  /** The property of the parent component that holds this value (or the struct holding it). */
  public Property getPropertyInParentComponent()
  {
    for (BComplex c = this; c.parent != null; c = c.parent) if (c.parent instanceof BComponent) return c.propInParent;
    return null;
  }

  /** The validator of a set of these properties; none by default. */
  public IPropertyValidator getPropertyValidator(Property property, Context cx) { return null; }
  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx) { return null; }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (BValue v : values().values()) if (cls.isInstance(v)) list.add((T)v);
    return list.toArray((T[])java.lang.reflect.Array.newInstance(cls, list.size()));
  }

  public int getPropertyCount() { return getPropertiesArray().length; }
  public BValue[] getChildren() { return values().values().toArray(new BValue[0]); }

  public BValue newCopy(boolean exact)
  {
    BComplex c = (BComplex)getType().getInstance();
    Map<Property, BValue> mine = values();
    c.values();
    for (Map.Entry<Property, BValue> e : mine.entrySet())
    {
      Property p = e.getKey();
      BValue v = copyOf(e.getValue());
      if (p.isDynamic()) c.add(p.getName(), v, getFlags(p), p.getFacets(), null);
      else c.put(p, v);
    }
    if (flags != null) for (Map.Entry<Slot, Integer> e : flags.entrySet()) if (!e.getKey().isDynamic()) c.setFlags(e.getKey(), e.getValue());
    return c;
  }

  public boolean equivalent(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    BComplex c = (BComplex)o;
    Property[] a = getPropertiesArray();
    Property[] b = c.getPropertiesArray();
    if (a.length != b.length) return false;
    for (int i = 0; i < a.length; i++)
      if (!a[i].getName().equals(b[i].getName()) || !get(a[i]).equivalent(c.get(b[i]))) return false;
    return true;
  }

  public String toString(Context cx)
  {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<Property, BValue> e : values().entrySet())
    {
      if (sb.length() > 1) sb.append(", ");
      sb.append(e.getKey().getName()).append('=').append(e.getValue() instanceof BComponent ? e.getValue().getType().toString() : e.getValue().toString(cx));
    }
    return sb.append('}').toString();
  }

  BComplex parent;
  Property propInParent;
  private volatile Map<Property, BValue> values;
  private Map<Slot, Integer> flags;
}
