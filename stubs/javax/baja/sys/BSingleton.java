// Stand-in for the framework core (javax.baja.sys): a type with one shared instance (its INSTANCE
// field), such as an agent; it encodes to nothing and decodes to itself.
package javax.baja.sys;

public abstract class BSingleton
  extends BSimple
{
  protected BSingleton() {}

  @Override
  public String encodeToString() { return ""; }

  @Override
  public BObject decodeFromString(String s) { return this; }

  public static final Type TYPE = Sys.loadType(BSingleton.class);
}
