// Stand-in for the web module's mobile theme contract (javax.baja.web.mobile.BIMobileTheme): the look
// of the mobile pages; a theme may name the browser-side theme that goes with it.
package javax.baja.web.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebProfileConfig;

public interface BIMobileTheme
  extends BInterface
{
  /** The browser-side theme of the profile config, or null for none. */
  default String getBajauxThemeName(BWebProfileConfig config) { return null; }

  Type TYPE = Sys.loadType(BIMobileTheme.class);
}
