// Stand-in for the web module's script app (javax.baja.web.app.BBajaScriptWebApp): an app whose pages
// run in the browser.
package javax.baja.web.app;

import javax.baja.app.BApp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BBajaScriptWebApp
  extends BApp
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBajaScriptWebApp.class);
}
