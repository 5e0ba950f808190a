/*
 * Builds an RDBMS network of one MySQL database that uses encrypted connections and two HSQL
 * databases that don't, and checks the items the dashboard agent gives for it.
 */
package com.tridium.rdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.tridium.rdb.hsqldb.BHsqlDatabase;
import com.tridium.rdb.mysql.BMySQLDatabase;

import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.security.dashboard.SecurityDashboardItem;

import org.junit.jupiter.api.Test;

/** The dashboard lists databases with encrypted connections as ok, the others as an alert. */
class BRdbmsSecurityDashboardProviderAgentTest
{
  @Test
  void itemsSplitDatabasesByEncryption()
  {
    BRdbmsNetwork net = new BRdbmsNetwork();
    BMySQLDatabase secure = new BMySQLDatabase();
    secure.setUseEncryptedConnection(true);
    net.add("secure", secure);
    net.add("plain1", new BHsqlDatabase());
    net.add("plain2", new BHsqlDatabase());

    BRdbmsSecurityDashboardProviderAgent agent = new BRdbmsSecurityDashboardProviderAgent();
    // The network is the agent's source of databases.
    agent.setSecurityDashboardItemsSource(net);
    List<SecurityDashboardItem> items = agent.getSecurityDashboardItems(null);
    // The two unencrypted databases give one alert item together rather than one each, so there
    // are two items: ok first, alert second.
    assertEquals(2, items.size());
    assertEquals(SecurityDashboardItem.OK, items.get(0).getLevel());
    assertEquals(SecurityDashboardItem.ALERT, items.get(1).getLevel());
    assertEquals("securityDashboard.rdbmsNetwork.tls.disabled.summary", items.get(1).getSummary().getKey());
  }
}
