// Stand-in for the framework's registry (javax.baja.registry): what the registry knows of a type.
package javax.baja.registry;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public Type getType() { return type; }
  public String getModuleName() { return type.getModuleName(); }
  public String getTypeName() { return type.getTypeName(); }
  /** The type's icon: an instance's; a type that cannot be made (abstract, or without a plain constructor) shows its supertype's. */
  public javax.baja.sys.BIcon getIcon(javax.baja.sys.Context cx)
  {
    for (Type t = type; t != null; t = t.getSuperType())
      try { return t.getInstance().getIcon(); } catch (RuntimeException cannotMake) { /* the supertype's */ }
    return javax.baja.sys.BIcon.DEFAULT;
  }
  public javax.baja.util.BTypeSpec getTypeSpec() { return javax.baja.util.BTypeSpec.make(type.getModuleName(), type.getTypeName()); }
  public String getDisplayName(javax.baja.sys.Context cx) { return type.getDisplayName(cx); }

  public boolean isAbstract() { return type.isAbstract(); }
  public boolean isInterface() { return type.isInterface(); }
  public boolean isFinal() { return java.lang.reflect.Modifier.isFinal(type.getTypeClass().getModifiers()); }
  /** The name of the type's Java class. */
  public String getTypeClassName() { return type.getTypeClass().getName(); }
  /** The runtime profile of the module part the type is in: the stand-in runs every type as rt. */
  public javax.baja.nre.platform.RuntimeProfile getRuntimeProfile() { return javax.baja.nre.platform.RuntimeProfile.rt; }
  /** A transient type's values are not saved: the stand-in has none. */
  public boolean isTransient() { return false; }
  /** The type's superclass type; null for the root. */
  public TypeInfo getSuperType() { Type s = type.getSuperType(); return s == null ? null : s.getTypeInfo(); }
  /** The framework interfaces (BI...) the type's class itself declares. */
  public TypeInfo[] getInterfaces()
  {
    java.util.List<TypeInfo> list = new java.util.ArrayList<>();
    for (Class<?> c : type.getTypeClass().getInterfaces())
      if (javax.baja.sys.BInterface.class.isAssignableFrom(c) || c.getSimpleName().startsWith("BI"))
        try { list.add(javax.baja.sys.Sys.loadType(c).getTypeInfo()); } catch (RuntimeException ignore) {}
    return list.toArray(new TypeInfo[0]);
  }
  /** The type as an agent. */
  public javax.baja.agent.AgentInfo getAgentInfo() { return javax.baja.agent.AgentInfo.make(type); }

  /** A new instance of the type. */
  public BObject getInstance() { return type.getInstance(); }

  public boolean is(TypeInfo other) { return other != null && type.is(other.type); }
  public boolean is(Type other) { return other != null && type.is(other); }

  public boolean equals(Object o) { return o instanceof TypeInfo && ((TypeInfo)o).type == type; }
  public int hashCode() { return type.hashCode(); }
  public String toString() { return type.toString(); }

  private final Type type;
}
