// Stand-in for the driver framework's container (javax.baja.driver.BDriverContainer): the station's
// Drivers folder, which holds the driver networks.
package javax.baja.driver;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BDriverContainer extends BFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverContainer.class);
}
