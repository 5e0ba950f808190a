// Stand-in for the station's sign-in framework (javax.baja.authn): helpers of the login modules.
package javax.baja.authn;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AuthenticationUtil
{
  private AuthenticationUtil() {}

  /** Log a login module's message (to the "authentication" log). */
  public static void debug(Level level, String msg, Throwable t) { LOG.log(level, msg, t); }

  public static void debug(Level level, String msg) { LOG.log(level, msg); }

  private static final Logger LOG = Logger.getLogger("authentication");
}
