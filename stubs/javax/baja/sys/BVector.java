// Stand-in for the framework core (javax.baja.sys): a struct that holds a list of values as dynamic
// properties.
package javax.baja.sys;

public class BVector extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);

  /** Remove every value the vector holds. */
  public void removeAll() { for (Property p : getDynamicPropertiesArray()) remove(p, null); }
}
