// Stand-in for the web module's mobile view contract (javax.baja.web.mobile.BIMobileWebOperationalView):
// a mobile view that works only while what it shows is operational.
package javax.baja.web.mobile;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIMobileWebOperationalView
  extends BIMobileWebView
{
  boolean isOperational(Context cx);

  Type TYPE = Sys.loadType(BIMobileWebOperationalView.class);
}
