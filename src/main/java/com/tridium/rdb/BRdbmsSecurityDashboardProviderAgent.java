/*
 * Reports to the security dashboard which databases under an RDBMS network use encrypted
 * connections. setSecurityDashboardItemsSource must be called before the other methods: it stores
 * the network and creates the builder that the item methods and the hyperlink ord depend on.
 * getEncryptionStatus sorts the network's devices into encrypted and unencrypted name lists. It
 * returns at most one OK item and one alert item, each listing its names separated by commas.
 */
package com.tridium.rdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.security.dashboard.BISecurityDashboardProviderAgent;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used to supply information about Rdbms security to the security dashboard.
 *
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "rdb:RdbmsNetwork" }
  )
)
public final class BRdbmsSecurityDashboardProviderAgent
  extends BObject
  implements BISecurityDashboardProviderAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsSecurityDashboardProviderAgent.class);

////////////////////////////////////////////////////////////////
// BISecurityDashboardProviderAgent
////////////////////////////////////////////////////////////////

  @Override
  public void setSecurityDashboardItemsSource(BIObject object)
  {
    // The source must be a BRdbmsNetwork; any other object throws ClassCastException here.
    this.network = (BRdbmsNetwork) object;
    this.builder = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx)
  {
    return LexiconFormatInfo.make(TYPE, SECTION_HEADER);
  }

  @Override
  public BOrd getSecurityDashboardSectionHyperlinkOrd()
  {
    // Depends on network having been set by setSecurityDashboardItemsSource; before that it is
    // null.
    return network.getNavOrd().relativizeToSession();
  }

  @Override
  public int getSecurityDashboardItemsVersion()
  {
    // Fixed at 1 by the constant below.
    return SECURITY_DASHBOARD_ITEMS_VERSION;
  }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx)
  {
    List<SecurityDashboardItem> items = new ArrayList<>();
    items.addAll(getEncryptionStatus(cx));
    // Callers receive a read-only view and cannot add items to it.
    return Collections.unmodifiableList(items);
  }

////////////////////////////////////////////////////////////////
// Helper Methods
////////////////////////////////////////////////////////////////

  private List<SecurityDashboardItem> getEncryptionStatus(Context cx)
  {
    List<SecurityDashboardItem> items = new ArrayList<>();
    List<BDevice> children = network.getBDeviceList();

    List<String> dbEnabledNames = new ArrayList<>();
    List<String> dbDisabledNames = new ArrayList<>();
    for (BDevice child : children)
    {
      // Assumes every device in the network is a BRdbms; any other device type fails this cast.
      BRdbms device = (BRdbms) child;

      if (device.getUseEncryptedConnection())
      {
        dbEnabledNames.add(device.getDisplayName(cx));
      }
      else
      {
        dbDisabledNames.add(device.getDisplayName(cx));
      }
    }

    // Example: devices A and B encrypted and C not yields an OK item naming "A, B" and an alert
    // naming "C". A network with no devices yields an empty list.
    if (dbEnabledNames.size() > 0)
    {
      items.add(builder.makeOk()
        .withSummary(TLS_ENABLED_SUMMARY, String.join(", ", dbEnabledNames))
        .withDescription(TLS_DESCRIPTION));
    }

    if (dbDisabledNames.size() > 0)
    {
      items.add(builder.makeAlert()
        .withSummary(TLS_DISABLED_SUMMARY, String.join(", ", dbDisabledNames))
        .withDescription(TLS_DESCRIPTION));
    }

    return items;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /* Constants */
  private static final int SECURITY_DASHBOARD_ITEMS_VERSION = 1;

  /* Member Variables */
  private SecurityDashboardItemBuilder builder;

  private BRdbmsNetwork network;

  /* Section Header */
  private String SECTION_HEADER = "securityDashboard.rdbmsNetwork.sectionHeader";

  /* TLS Enabled or Disabled */
  private String TLS_ENABLED_SUMMARY = "securityDashboard.rdbmsNetwork.tls.enabled.summary";
  private String TLS_DISABLED_SUMMARY = "securityDashboard.rdbmsNetwork.tls.disabled.summary";
  private String TLS_DESCRIPTION = "securityDashboard.rdbmsNetwork.tls.description";
}
