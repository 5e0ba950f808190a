// Stand-in for the framework core (javax.baja.sys): the station's Services folder.
package javax.baja.sys;

public class BServiceContainer extends BComponent
{
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
  public Type getType() { return TYPE; }
}
