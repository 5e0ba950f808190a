/*
 * Drives two workbench managers of the station network on a network that is not started. In the
 * first test, a learned station is put into a BStationManager's learn table, selected and added,
 * and the test checks that the new station matches the learned one. In the second test, a history
 * is created under a temporary station home, Discover is run in the history export manager, and
 * the row for that history is added as an export. tearDown removes the history service and
 * restores station.home only when the second test changed it.
 */
package com.tridium.nd.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.ui.history.BNiagaraHistoryExportManager;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The station network's managers, on a network that is not started (behind its licence check): a
 * discovered station becomes a station entry with its address and fox port; Discover in the history
 * export manager lists the local history devices and Add makes a history export of the history.
 */
class NiagaraManagersTest
{
  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getServices().get("ndMgrHistory") != null) Sys.getStation().getServices().remove("ndMgrHistory");
    // This restores the earlier value, or clears the property if it had none, so that later tests
    // see the original station home.
    if (homeSet) { if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome); }
  }

  @Test
  void aDiscoveredStationIsAddedWithItsAddressAndPort() throws Exception
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    BStationManager mgr = new BStationManager();
    mgr.loadValue(net);
    BLearnStation found = new BLearnStation("Plant");
    found.set(BLearnStation.hostName, BString.make("localhost"));
    found.set(BLearnStation.address, BString.make("127.0.0.1"));
    found.setInt(BLearnStation.foxPort, 4911, null);
    mgr.getLearn().updateRoots(new Object[] { found });
    // A fresh, empty station must not yet count as an existing match for the learned entry.
    assertFalse(mgr.getLearn().isExisting(found, new BNiagaraStation()));

    mgr.getLearn().getTable().getSelection().select(0);
    mgr.getController().doAdd(MgrController.quickContext);
    BNiagaraStation plant = (BNiagaraStation)net.get("Plant");
    // Either the host name or the numeric address is accepted as the new station's address.
    assertTrue(plant.getAddress().toString().equals("ip:localhost") || plant.getAddress().toString().equals("ip:127.0.0.1"), plant.getAddress().toString());
    assertEquals(4911, plant.getClientConnection().getPort());
    assertTrue(mgr.getLearn().isExisting(found, plant));
  }

  private String oldHome;
  private boolean homeSet;

  @Test
  void historyExportManagerDiscoversLocalHistoriesAndAddsAnExport() throws Exception
  {
    oldHome = System.getProperty("station.home");
    homeSet = true;
    // A fresh temporary home gives the history service a new database, so ndMgrLog is created
    // without clashing with earlier runs.
    System.setProperty("station.home", java.nio.file.Files.createTempDirectory("ndMgrTest").toString());
    BHistoryService service = new BHistoryService();
    Sys.getStation().getServices().add("ndMgrHistory", service);
    BHistoryConfig config = new BHistoryConfig(BHistoryId.make(Sys.getStation().getStationName(), "ndMgrLog"), BStringTrendRecord.TYPE.getTypeSpec());
    // The connection is closed right after the history is created, before discovery reads it back.
    try (HistoryDatabaseConnection c = service.getDatabase().getDbConnection(null)) { c.createHistory(config); }

    BNiagaraNetwork net = new BNiagaraNetwork();
    BNiagaraStation sup = new BNiagaraStation();
    net.add("Sup", sup);
    BNiagaraHistoryExportManager mgr = new BNiagaraHistoryExportManager();
    mgr.loadValue(sup.getHistories());
    mgr.getController().doDiscover(null);
    // the learn table shows the history devices, each followed by its histories
    BLearnTable table = mgr.getLearn().getTable();
    int row = -1;
    // Every row is scanned and the last one holding an ndMgrLog history is kept; device rows are
    // skipped by the instanceof check.
    for (int i = 0; i < table.getModel().getRowCount(); i++)
      if (table.getObjectAt(i) instanceof BIHistory && ((BIHistory)table.getObjectAt(i)).getId().getHistoryName().equals("ndMgrLog")) row = i;
    BIHistory log = (BIHistory)table.getObjectAt(row);
    table.getSelection().select(row);
    mgr.getController().doAdd(MgrController.quickContext);
    // The export is the first BNiagaraHistoryExport child that the add left under the station's
    // histories.
    BNiagaraHistoryExport export = sup.getHistories().getChildren(BNiagaraHistoryExport.class)[0];
    // the network is not in a station here, so the id is not made relative to one (no "^" shorthand)
    assertEquals("/" + Sys.getStation().getStationName() + "/ndMgrLog", export.getHistoryId().toString());
    assertTrue(mgr.getLearn().isExisting(log, export));
  }
}
