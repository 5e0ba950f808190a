// Stand-in for the web module's mobile app helpers (javax.baja.web.app.mobile.MobileWebAppUtil).
package javax.baja.web.app.mobile;

import javax.baja.app.BApp;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class MobileWebAppUtil
{
  /** Whether the station has the app of the type and it is operational. */
  public static boolean isAppOperational(Type appType, Context cx)
  {
    Object app = Sys.findService(appType).orElse(null);
    return app instanceof BApp && ((BApp)app).isOperational();
  }

  private MobileWebAppUtil() {}
}
