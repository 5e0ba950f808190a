// Stand-in for the driver framework's default proxy conversion (javax.baja.driver.point): the
// device's value is taken as the point's value, converted by the units of the two facets.
package javax.baja.driver.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDefaultProxyConversion extends BProxyConversion
{
  public static final BDefaultProxyConversion DEFAULT = new BDefaultProxyConversion();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultProxyConversion.class);
}
