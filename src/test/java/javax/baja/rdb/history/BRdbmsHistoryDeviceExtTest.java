/*
 * Before each test, sets up a history service, an RDBMS network with an embedded database, and a
 * history device extension under that database. It also creates two tables directly:
 * HISTORY_TYPE_MAP, which lists NUMERIC_TREND, and NUMERIC_TREND, which holds two rows for history
 * /st/h1. One test checks that updating last timestamps finds the newest row for each export and
 * that clearing resets them. The other checks table discovery through a job submitted directly.
 * Teardown shuts the database down, removes both station entries and restores station.home.
 */
package javax.baja.rdb.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import com.tridium.rdb.BRdbmsDiscoverTablesJob;
import com.tridium.rdb.BRdbmsDiscoveredTable;
import com.tridium.rdb.hsqldb.BHsqlDatabase;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.job.BJobState;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Last timestamps come from the exported tables; table discovery lists tables and columns. */
public class BRdbmsHistoryDeviceExtTest
{
  /** The extension as a database type would give it. */
  public static class BTestHistoryDeviceExt extends BRdbmsHistoryDeviceExt
  {
    /**
     * Exports under this extension are BRdbmsHistoryExport descriptors.
     */
    public Type getExportDescriptorType() { return BRdbmsHistoryExport.TYPE; }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestHistoryDeviceExt.class);
  }

  @BeforeEach
  void setUp() throws Exception
  {
    // Kept so teardown can restore the earlier value, or clear the property if it had none.
    oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("rdbHistTest").toString());
    Sys.getStation().getServices().add("rdbHistTestHistory", new BHistoryService());
    net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("rdbHistTestNet", net);
    db = new BHsqlDatabase();
    db.setDatabaseName("h");
    net.add("db", db);
    ext = new BTestHistoryDeviceExt();
    db.add("histories", ext);
    try (Connection c = db.getConnection())
    {
      c.createStatement().execute("CREATE TABLE HISTORY_TYPE_MAP (TABLE_NAME VARCHAR(50))");
      c.createStatement().execute("INSERT INTO HISTORY_TYPE_MAP VALUES ('NUMERIC_TREND')");
      c.createStatement().execute("CREATE TABLE NUMERIC_TREND (HISTORY_ID VARCHAR(50), TIMESTAMP TIMESTAMP, VAL DOUBLE)");
      // VAL is fixed at 1; only the history id and the timestamp are bound for each row.
      PreparedStatement p = c.prepareStatement("INSERT INTO NUMERIC_TREND VALUES (?, ?, 1)");
      // Rows at T1 and T2 for /st/h1; T2 is the later one and becomes h1's last timestamp.
      for (long t : new long[] { T1, T2 })
      {
        p.setString(1, "/st/h1");
        p.setTimestamp(2, new Timestamp(t));
        p.executeUpdate();
      }
    }
  }

  @AfterEach
  void tearDown() throws Exception
  {
    // Shut down first, while the network that holds the database is still in the station.
    try (Connection c = db.getConnection()) { c.createStatement().execute("SHUTDOWN"); }
    Sys.getStation().getDrivers().remove("rdbHistTestNet");
    Sys.getStation().getServices().remove("rdbHistTestHistory");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void updateAndClearLastTimestamp()
  {
    BRdbmsHistoryExport h1 = new BRdbmsHistoryExport();
    h1.setHistoryId(BHistoryId.make("/st/h1"));
    BRdbmsHistoryExport h2 = new BRdbmsHistoryExport();
    h2.setHistoryId(BHistoryId.make("/st/h2"));
    ext.add("h1", h1);
    ext.add("h2", h2);

    // refused while the export mode is by history id
    assertThrows(BajaRuntimeException.class, ext::updateLastTimestamp);

    // In by-type mode the lookup goes through the type map, so h1's rows are found in
    // NUMERIC_TREND.
    db.setExportMode(BRdbmsHistoryExportMode.byHistoryType);
    ext.updateLastTimestamp();
    // The later of T1 and T2.
    assertEquals(BAbsTime.make(T2), h1.getLastTimestamp());
    // No rows exist for /st/h2, so its timestamp stays NULL.
    assertEquals(BAbsTime.NULL, h2.getLastTimestamp());

    ext.clearLastTimestamp();
    assertEquals(BAbsTime.NULL, h1.getLastTimestamp());
  }

  @Test
  void discoveryListsTablesAndColumnsBehindTheLicenceCheck() throws Exception
  {
    // the unlicensed database is in fault, so the action submits no job
    assertNull(ext.submitRdbTableDiscoveryJob());

    // Built and submitted directly, bypassing the action that returned null above.
    BRdbmsDiscoverTablesJob job = new BRdbmsDiscoverTablesJob(ext);
    job.submit(null);
    // Waits up to 20 000 ms for the job to end.
    assertTrue(job.join(20000));
    assertEquals(BJobState.success, job.getJobState());
    BRdbmsDiscoveredTable[] tables = job.getChildren(BRdbmsDiscoveredTable.class);
    BRdbmsDiscoveredTable trend = null;
    // Scans all discovered tables and keeps the one named NUMERIC_TREND.
    for (BRdbmsDiscoveredTable t : tables) if (t.getTableName().equals("NUMERIC_TREND")) trend = t;
    // Three entries, the same number as NUMERIC_TREND's columns HISTORY_ID, TIMESTAMP and VAL.
    assertEquals(3, trend.getValueColumn().getRange().getOrdinals().length);
    assertEquals("HISTORY_ID", trend.getValueColumn().getTag());
  }

  /**
   * T2 is 900 000 ms, that is fifteen minutes, after T1.
   */
  private static final long T1 = 1_700_000_000_000L, T2 = 1_700_000_900_000L;
  private String oldHome;
  private BRdbmsNetwork net;
  private BHsqlDatabase db;
  private BTestHistoryDeviceExt ext;
}
