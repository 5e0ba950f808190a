// Stand-in for the framework core (javax.baja.sys): a slot that runs doName(arg) on invoke.
package javax.baja.sys;

public class Action extends com.tridium.sys.schema.NSlot
{
  Action(int flags, BValue paramDefault, BFacets facets, Class<?> declaringClass)
  {
    super(flags, facets, declaringClass);
    this.paramDefault = paramDefault;
  }

  public BValue getParameterDefault() { return paramDefault; }
  public Type getParameterType() { return paramDefault == null ? null : paramDefault.getType(); }

  /** The type the doName method returns, or null for none (void or not a framework object). */
  public Type getReturnType()
  {
    if (declaringClass == null) return null;
    String m = "do" + Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
    for (Class<?> c = declaringClass; c != null; c = c.getSuperclass())
      for (java.lang.reflect.Method x : c.getDeclaredMethods())
        if (x.getName().equals(m))
          return BObject.class.isAssignableFrom(x.getReturnType()) ? Sys.loadType(x.getReturnType()) : null;
    return null;
  }

  final BValue paramDefault;
}
