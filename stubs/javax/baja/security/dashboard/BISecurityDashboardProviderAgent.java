// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): an agent that
// lists the security state of one part of the station as dashboard items.
package javax.baja.security.dashboard;

import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

public interface BISecurityDashboardProviderAgent
  extends BISecurityDashboardItemProvider
{
  void setSecurityDashboardItemsSource(BIObject source);

  LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx);

  BOrd getSecurityDashboardSectionHyperlinkOrd();

  int getSecurityDashboardItemsVersion();

  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);
}
