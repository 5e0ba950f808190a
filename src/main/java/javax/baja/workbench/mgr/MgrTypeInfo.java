package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * MgrTypeInfo describes a type the manager can create: its display
 * name, icon, and how to make a new instance.  It is made from a
 * type or from a prototype instance which is copied.
 */
public abstract class MgrTypeInfo
{
  public static MgrTypeInfo make(Type type) { return new TypeInfo(type); }

  public static MgrTypeInfo make(BComponent prototype) { return new PrototypeInfo(prototype); }

  public static MgrTypeInfo make(javax.baja.registry.TypeInfo type) { return make(type.getType()); }

  public static MgrTypeInfo[] makeArray(Type... types)
  {
    MgrTypeInfo[] r = new MgrTypeInfo[types.length];
    for (int i = 0; i < types.length; ++i) r[i] = make(types[i]);
    return r;
  }

  public static MgrTypeInfo[] makeArray(javax.baja.registry.TypeInfo[] types)
  {
    MgrTypeInfo[] r = new MgrTypeInfo[types.length];
    for (int i = 0; i < types.length; ++i) r[i] = make(types[i]);
    return r;
  }

  /**
   * Mark the infos whose display names are the same, so each shows
   * its type spec as well.
   */
  public static void markDuplicates(MgrTypeInfo[] types)
  {
    for (int i = 0; i < types.length; ++i)
      for (int j = 0; j < types.length; ++j)
        if (i != j && types[i].getDisplayName().equals(types[j].getDisplayName()))
          types[i].duplicate = true;
  }

  public abstract String getDisplayName();
  public Type getType() { return newInstance().getType(); }
  public abstract BComponent newInstance();

  public BImage getIcon() { return BImage.make(newInstance().getIcon()); }

  public boolean isMatchable(BComponent db) { return db.getType().is(getType()); }

  public String toString()
  {
    return duplicate ? getDisplayName() + " (" + getType().getTypeSpec() + ")" : getDisplayName();
  }

  boolean duplicate;

  static class TypeInfo extends MgrTypeInfo
  {
    TypeInfo(Type type) { this.type = type; }
    public String getDisplayName() { return type.getDisplayName(null); }
    public Type getType() { return type; }
    public BComponent newInstance() { return (BComponent)type.getInstance(); }
    public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo)o).type == type; }
    public int hashCode() { return type.hashCode(); }
    final Type type;
  }

  static class PrototypeInfo extends MgrTypeInfo
  {
    PrototypeInfo(BComponent prototype) { this.prototype = prototype; }
    public String getDisplayName() { return prototype.getType().getDisplayName(null); }
    public Type getType() { return prototype.getType(); }
    public BComponent newInstance() { return (BComponent)prototype.newCopy(); }
    final BComponent prototype;
  }
}
