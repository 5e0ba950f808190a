// Stand-in for the web module's mobile app contract (javax.baja.web.app.mobile.BIMobileWebApp): an
// app shown on the mobile desktop.
package javax.baja.web.app.mobile;

import javax.baja.app.BIAppComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIMobileWebApp
  extends BIAppComponent
{
  Type TYPE = Sys.loadType(BIMobileWebApp.class);
}
