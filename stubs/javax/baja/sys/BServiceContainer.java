// Stand-in for the framework core (javax.baja.sys): the station's Services folder (a service
// container of the framework utilities).
package javax.baja.sys;

public class BServiceContainer extends javax.baja.util.BServiceContainer
{
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
  public Type getType() { return TYPE; }
}
