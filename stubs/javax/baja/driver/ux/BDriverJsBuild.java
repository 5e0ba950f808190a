// Stand-in for the driver framework's browser build (javax.baja.driver.ux): the JavaScript build of
// the shared driver managers that the drivers' own builds depend on.
package javax.baja.driver.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public final class BDriverJsBuild
  extends BJsBuild
{
  public static final BDriverJsBuild INSTANCE = new BDriverJsBuild();

  private BDriverJsBuild()
  {
    super("driver", new BOrd[] { BOrd.make("module://driver/rc/driver.built.min.js") }, new Type[] { BWebEditorsJsBuild.TYPE });
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverJsBuild.class);
}
