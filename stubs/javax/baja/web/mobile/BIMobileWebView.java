// Stand-in for the web module's mobile view contract (javax.baja.web.mobile.BIMobileWebView): a view
// the mobile web profile shows.
package javax.baja.web.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIMobileWebView
  extends BInterface
{
  Type TYPE = Sys.loadType(BIMobileWebView.class);
}
