// Stand-in for the framework core (javax.baja.sys): a component that holds a list of values as dynamic
// properties.
package javax.baja.sys;

public class BVector extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);

  /** Remove every value the vector holds. */
  public void removeAll() { for (Property p : getDynamicPropertiesArray()) remove(p, null); }
}
