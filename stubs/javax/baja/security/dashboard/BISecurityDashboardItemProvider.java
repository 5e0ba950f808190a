// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): an agent that gives
// dashboard items for the part of the station it is on (the source), within another provider's section.
package javax.baja.security.dashboard;

import java.util.List;

import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

public interface BISecurityDashboardItemProvider
  extends BIObject
{
  void setSecurityDashboardItemsSource(BIObject source);

  int getSecurityDashboardItemsVersion();

  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);
}
