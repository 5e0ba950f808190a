// Stand-in for the framework core (javax.baja.sys): a mix-in: a component type that the component
// space adds to every component of another type once the mix-in is enabled.
package javax.baja.sys;

public interface BIMixIn
  extends BInterface
{
  String getDisplayNameInParent(Context cx);

  public static final Type TYPE = Sys.loadType(BIMixIn.class);
}
