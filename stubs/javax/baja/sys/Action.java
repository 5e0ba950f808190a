// Stand-in for the framework core (javax.baja.sys): a slot that runs doName(arg) on invoke.
package javax.baja.sys;

public class Action extends com.tridium.sys.schema.NSlot
{
  Action(int flags, BValue paramDefault, BFacets facets, Class<?> declaringClass)
  {
    super(flags, facets, declaringClass);
    this.paramDefault = paramDefault;
    this.value = null;
  }

  /** A dynamic action: the action value held in a component's property of the name runs on invoke. */
  Action(String name, int flags, BAction value)
  {
    super(flags, value.getFacets(), null);
    this.name = name;
    this.dynamic = true;
    this.paramDefault = value.getParameterDefault();
    this.value = value;
  }

  public BValue getParameterDefault() { return paramDefault; }
  public Type getParameterType() { return value != null ? value.getParameterType() : paramDefault == null ? null : paramDefault.getType(); }

  /** The type the doName method returns, or null for none (void or not a framework object). */
  public Type getReturnType()
  {
    if (value != null) return value.getReturnType();
    if (declaringClass == null) return null;
    String m = "do" + Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
    for (Class<?> c = declaringClass; c != null; c = c.getSuperclass())
      for (java.lang.reflect.Method x : c.getDeclaredMethods())
        if (x.getName().equals(m))
          return BObject.class.isAssignableFrom(x.getReturnType()) ? Sys.loadType(x.getReturnType()) : null;
    return null;
  }

  final BValue paramDefault;
  final BAction value;
}
