// Stand-in for the framework core (javax.baja.sys): an action held as a value in a component's
// dynamic property; invoking it runs invoke(target, arg) on the component that holds it.
package javax.baja.sys;

public abstract class BAction extends BStruct
{
  public static final Type TYPE = Sys.loadType(BAction.class);
  public Type getType() { return TYPE; }

  /** The type of the argument, or null for none. */
  public Type getParameterType() { return null; }

  /** The argument offered by default, or null. */
  public BValue getParameterDefault() { return null; }

  /** The type of what invoke returns, or null for nothing. */
  public Type getReturnType() { return null; }

  public BFacets getFacets() { return BFacets.NULL; }

  public abstract BValue invoke(BComponent target, BValue arg) throws Exception;
}
