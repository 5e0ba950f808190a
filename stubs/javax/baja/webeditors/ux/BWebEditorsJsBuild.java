// Stand-in for the web editors module (javax.baja.webeditors.ux): the JavaScript build of the
// shared web field editors that other modules' builds depend on.
package javax.baja.webeditors.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public final class BWebEditorsJsBuild
  extends BJsBuild
{
  public static final BWebEditorsJsBuild INSTANCE = new BWebEditorsJsBuild();

  private BWebEditorsJsBuild()
  {
    super("webEditors", new BOrd[] { BOrd.make("module://webEditors/rc/webEditors.built.min.js") }, new Type[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebEditorsJsBuild.class);
}
