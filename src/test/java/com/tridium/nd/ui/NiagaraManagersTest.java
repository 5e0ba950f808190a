package com.tridium.nd.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.LinkedHashMap;

import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.ui.file.BFileOrdsFE;
import com.tridium.nd.ui.history.BNiagaraHistoryExportManager;
import com.tridium.nd.ui.history.BNiagaraHistoryImportManager;
import com.tridium.nd.ui.sysdef.BTextOutputPane;

import javax.baja.gx.Graphics;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The station network's managers, on a network that is not started (behind its licence check): a
 * discovered station becomes a station entry with its address and fox port; Discover in the history
 * export manager lists the local history devices and Add makes a history export of the history.
 * Over a fox session to the station itself (its entry named as the station), the point manager's
 * Discover lists the station's points and the history import manager's the histories of other devices,
 * and the station manager shows the entry's connections; "nspace:" with the station's own name is its
 * component space.
 */
class NiagaraManagersTest
{
  @AfterEach
  void tearDown()
  {
    for (String name : new String[] { "ndMgrHistory", "ndMgrFox" })
      if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
    for (String name : new String[] { "ndMgrNet", "ndMgrPump" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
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
    assertFalse(mgr.getLearn().isExisting(found, new BNiagaraStation()));

    mgr.getLearn().getTable().getSelection().select(0);
    mgr.getController().doAdd(MgrController.quickContext);
    BNiagaraStation plant = (BNiagaraStation)net.get("Plant");
    assertTrue(plant.getAddress().toString().equals("ip:localhost") || plant.getAddress().toString().equals("ip:127.0.0.1"), plant.getAddress().toString());
    assertEquals(4911, plant.getClientConnection().getPort());
    assertTrue(mgr.getLearn().isExisting(found, plant));
  }

  @Test
  void aPointOfAnotherDriverIsListedButIsNoDiscoveredPoint()
  {
    BNiagaraPointManager mgr = new BNiagaraPointManager();
    assertFalse(mgr.getLearn().isExisting(mgr.new LearnNode(), new javax.baja.control.BNumericWritable()));
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("add / ndMgrNet com.tridium.nd.BNiagaraNetwork");
    st.run("add /ndMgrNet Remote com.tridium.nd.BNiagaraStation");
    st.run("add /ndMgrNet/Remote/points Other javax.baja.control.BNumericWritable");
    st.run("wb station:|slot:/ndMgrNet/Remote/points " + BNiagaraPointManager.class.getName());
    assertTrue(buf.toString().contains("| Other |"), buf.toString());
  }

  @Test
  void theFileManagersFileMapEditorLoadsAndSavesItsRows() throws Exception
  {
    LinkedHashMap<BOrd, BOrd> map = new LinkedHashMap<>();
    map.put(BOrd.make("file:^px/a.px"), BOrd.make("file:^px/b.px"));
    BFileOrdsFE fe = new BFileOrdsFE();
    fe.loadValue(com.tridium.nd.util.BSimpleMap.make(map));
    assertEquals(com.tridium.nd.util.BSimpleMap.make(map), fe.saveValue());
  }

  @Test
  void discoverOverAFoxSessionListsTheStationsPointsAndOtherDevicesHistories() throws Exception
  {
    setHome();
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    String me = Sys.getStation().getStationName();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    for (String line : new String[] {
      "add /Services ndMgrHistory javax.baja.history.BHistoryService",
      "add / ndMgrPump javax.baja.control.BBooleanWritable",
      "add /ndMgrPump history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /ndMgrPump/history/historyConfig id /ndMgrPlant/Pump",
      "set /ndMgrPump/history enabled true",
      "add /Services ndMgrFox com.tridium.fox.sys.BFoxService",
      "set /Services/ndMgrFox/foxPort port " + port,
      "add / ndMgrNet com.tridium.nd.BNiagaraNetwork",
      "add /ndMgrNet " + me + " com.tridium.nd.BNiagaraStation" })
      st.run(line);
    buf.reset();
    String station = "ip:localhost|fox:" + port + "|station:|slot:/ndMgrNet/" + me;
    st.run("wb " + station + "/points " + BNiagaraPointManager.class.getName() + " discover");
    assertTrue(buf.toString().contains("| /ndMgrPump | ") && buf.toString().contains("| control:BooleanWritable |"), buf.toString());
    buf.reset();
    st.run("wb " + station + "/histories " + BNiagaraHistoryImportManager.class.getName() + " discover");
    assertTrue(buf.toString().contains("| ndMgrPlant |") && buf.toString().contains("| Pump |"), buf.toString());
    assertFalse(buf.toString().contains("| " + me + " |"), buf.toString());   // the session's own station's histories are left out
    // the station manager over the session: the entry's server connection (in the station's fox service) is found by its handle
    buf.reset();
    st.run("wb ip:localhost|fox:" + port + "|station:|slot:/ndMgrNet " + BStationManager.class.getName());
    assertTrue(buf.toString().contains("| slot:/ndMgrNet/" + me + " | " + me + " |") && buf.toString().contains("| disconnected | disconnected |"), buf.toString());
  }

  @Test
  void theStationsNameInTheNspaceSchemeNamesItsComponentSpace()
  {
    Sys.getStation().add("ndMgrNet", new BNiagaraNetwork());
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    st.run("view nspace:" + Sys.getStation().getStationName() + "|slot:/ndMgrNet " + BStationManager.class.getName());
    st.run("view nspace:ndMgrNobody|slot:/ndMgrNet " + BStationManager.class.getName());
    assertTrue(buf.toString().startsWith("StationManager\n"), buf.toString());
    assertTrue(buf.toString().contains("error: view: Could not find active space for station ndMgrNobody"), buf.toString());
  }

  private void setHome() throws java.io.IOException
  {
    oldHome = System.getProperty("station.home");
    homeSet = true;
    System.setProperty("station.home", java.nio.file.Files.createTempDirectory("ndMgrTest").toString());
  }

  private String oldHome;
  private boolean homeSet;

  @Test
  void historyExportManagerDiscoversLocalHistoriesAndAddsAnExport() throws Exception
  {
    setHome();
    BHistoryService service = new BHistoryService();
    Sys.getStation().getServices().add("ndMgrHistory", service);
    BHistoryConfig config = new BHistoryConfig(BHistoryId.make(Sys.getStation().getStationName(), "ndMgrLog"), BStringTrendRecord.TYPE.getTypeSpec());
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
    for (int i = 0; i < table.getModel().getRowCount(); i++)
      if (table.getObjectAt(i) instanceof BIHistory && ((BIHistory)table.getObjectAt(i)).getId().getHistoryName().equals("ndMgrLog")) row = i;
    BIHistory log = (BIHistory)table.getObjectAt(row);
    table.getSelection().select(row);
    mgr.getController().doAdd(MgrController.quickContext);
    BNiagaraHistoryExport export = sup.getHistories().getChildren(BNiagaraHistoryExport.class)[0];
    // the network is not in a station here, so the id is not made relative to one (no "^" shorthand)
    assertEquals("/" + Sys.getStation().getStationName() + "/ndMgrLog", export.getHistoryId().toString());
    assertTrue(mgr.getLearn().isExisting(log, export));
  }

  @Test
  void theProviderWizardsLogDropsItsOldestLinesPastItsSize()
  {
    BTextOutputPane log = new BTextOutputPane();
    log.setOutputBufferSize(100);
    for (int i = 0; i < 200; i++) log.append("x\n");
    log.paint(new Graphics() {});
    assertTrue(log.getText().length() <= 95, log.getText().length() + " characters");
  }
}
