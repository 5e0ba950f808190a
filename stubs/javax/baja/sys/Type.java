// Stand-in for the framework core (javax.baja.sys): the runtime type of a class, with its frozen slots
// read from its static final Property/Action/Topic fields (field name = slot name, superclass first).
package javax.baja.sys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Type
{
  protected Type(Class<?> cls) { this.cls = cls; this.id = IDS.incrementAndGet(); }

  /** A number that tells the loaded types apart. */
  public int getId() { return id; }
  private final int id;
  private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();

  /** The type of a class: the schema's complex or enum type for those, else a plain type. */
  static Type make(Class<?> cls)
  {
    if (BComplex.class.isAssignableFrom(cls)) return com.tridium.sys.schema.ComplexIntrospector.make(cls);
    if (BFrozenEnum.class.isAssignableFrom(cls)) return new com.tridium.sys.schema.EnumType(cls);
    return new Type(cls);
  }

  public Class<?> getTypeClass() { return cls; }

  /** The one-letter symbol of a data value type (javax.baja.data.DataTypes); 0 for any other type. */
  public char getDataTypeSymbol() { return javax.baja.data.DataTypes.getSymbol(this); }

  public String getTypeName()
  {
    String n = cls.getSimpleName();
    return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  /** The version of the type's module. */
  public javax.baja.util.Version getVendorVersion() { return getBajaVersion(); }
  private static javax.baja.util.Version getBajaVersion() { return Sys.getBajaVersion(); }

  public String getModuleName() { return moduleOfPackage(cls.getPackage() == null ? "" : cls.getPackage().getName()); }

  /** The module the classes of a package ship in. */
  public static String moduleOfPackage(String p)
  {
    for (String q = p; !q.isEmpty(); q = q.lastIndexOf('.') < 0 ? "" : q.substring(0, q.lastIndexOf('.')))
      if (modulePackages().containsKey(q)) return modulePackages().get(q);
    String[] parts = p.split("\\.");
    if (p.startsWith("javax.baja.")) return parts[2].equals("sys") ? "baja" : parts[2];
    if (p.startsWith("com.tridium.") && parts.length > 2) return parts[2];
    return parts[parts.length - 1];
  }

  /**
   * The modules of packages that are modules of their own (as their module manifests say): the
   * resources "module-packages.txt", "<package> <module>" a line; a package's sub-packages go with it.
   */
  private static synchronized java.util.Map<String, String> modulePackages()
  {
    if (modulePackages != null) return modulePackages;
    java.util.Map<String, String> map = new java.util.HashMap<>();
    for (String[] f : com.tridium.sys.registry.ModuleIndex.declared("module-packages.txt")) map.put(f[0], f[1]);
    modulePackages = map;
    return map;
  }
  private static java.util.Map<String, String> modulePackages;

  /** The packages module-packages.txt names for the module (with a trailing dot). */
  static java.util.List<String> packagesOf(String module)
  {
    java.util.List<String> list = new java.util.ArrayList<>();
    for (java.util.Map.Entry<String, String> e : modulePackages().entrySet()) if (e.getValue().equals(module)) list.add(e.getKey() + ".");
    return list;
  }

  public BModule getModule() { return BModule.make(getModuleName()); }
  /** The runtime profile the type's module part is built for. */
  public javax.baja.nre.platform.RuntimeProfile getRuntimeProfile() { return javax.baja.nre.platform.RuntimeProfile.rt; }
  public javax.baja.util.BTypeSpec getTypeSpec() { return javax.baja.util.BTypeSpec.make(getModuleName(), getTypeName()); }
  public String getDisplayName(Context cx) { return getTypeName(); }

  public Type getSuperType()
  {
    Class<?> s = cls.getSuperclass();
    return s != null && BObject.class.isAssignableFrom(s) ? Sys.loadType(s) : null;
  }

  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }
  public boolean is(javax.baja.registry.TypeInfo t) { return t != null && is(t.getType()); }

  /** The registry's record of this type. */
  public javax.baja.registry.TypeInfo getTypeInfo() { return new javax.baja.registry.TypeInfo(this); }
  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isFinal() { return Modifier.isFinal(cls.getModifiers()); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(cls); }
  public boolean isComplex() { return BComplex.class.isAssignableFrom(cls); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(cls); }

  /** A new instance: the public no-argument constructor, else the DEFAULT of a simple (of a frozen enum without one: the first of its range). */
  public BObject getInstance()
  {
    try
    {
      if (BSimple.class.isAssignableFrom(cls) || isAbstract())
      {
        try { return (BObject)cls.getField("DEFAULT").get(null); }
        catch (NoSuchFieldException e)
        {
          if (BFrozenEnum.class.isAssignableFrom(cls) && !isAbstract() && !BFrozenEnum.members(cls).isEmpty()) return BFrozenEnum.members(cls).get(0);   // an enum without DEFAULT: the first of its range
          if (isAbstract()) throw new BajaRuntimeException("abstract type " + this);
        }
      }
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (BajaRuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException("cannot create " + this + ": " + e, e); }
  }

  /** The frozen slots: those of the supertype first, then this class's in declaration order. */
  public synchronized List<Slot> getSlots()
  {
    if (slots != null) return slots;
    List<Slot> list = new ArrayList<>();
    Type sup = getSuperType();
    if (sup != null) list.addAll(sup.getSlots());
    for (Field f : cls.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        f.setAccessible(true);
        Object o = f.get(null);
        if (!(o instanceof com.tridium.sys.schema.NSlot) || ((com.tridium.sys.schema.NSlot)o).declaringClass != cls) continue;
        com.tridium.sys.schema.NSlot s = (com.tridium.sys.schema.NSlot)o;
        s.name = f.getName();
        int at = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).getName().equals(s.name)) at = i;
        if (at >= 0) list.set(at, s); else list.add(s);
      }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }
    slots = Collections.unmodifiableList(list);
    return slots;
  }

  public Slot getSlot(String name)
  {
    for (Slot s : getSlots()) if (s.getName().equals(name)) return s;
    return null;
  }

  public String toString() { return getTypeSpec().toString(); }

  final Class<?> cls;
  private List<Slot> slots;
}
