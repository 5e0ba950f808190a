package com.tridium.rdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import com.tridium.rdb.hsqldb.BHsqlDatabase;
import com.tridium.rdb.util.history.BHistoryUnicodeUpdateJob;
import com.tridium.rdb.util.history.BHistoryUnicodeUpdater;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExtTest.BTestHistoryDeviceExt;
import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The unicode updater alters the history tables in one transaction, dropping and rebuilding their indexes. */
class BRdbmsUpdateJobTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("rdbUpdTest").toString());
    net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("rdbUpdTestNet", net);
    db = new BHsqlDatabase();
    db.setDatabaseName("u");
    net.add("db", db);
    BTestHistoryDeviceExt ext = new BTestHistoryDeviceExt();
    db.add("histories", ext);
    ext.add("export", export);
    updater = new BHistoryUnicodeUpdater();
    updater.setDatabaseOrds(BOrdList.make(new BOrd[] { db.getOrdInSession() }));
    Sys.getStation().getDrivers().add("rdbUpdTestUpdater", updater);
    try (Connection c = db.getConnection())
    {
      c.createStatement().execute("CREATE TABLE HISTORY_TYPE_MAP (TABLE_NAME VARCHAR(50))");
      c.createStatement().execute("INSERT INTO HISTORY_TYPE_MAP VALUES ('NUMERIC_TREND')");
      c.createStatement().execute("CREATE TABLE NUMERIC_TREND (HISTORY_ID VARCHAR(50), VAL DOUBLE)");
      c.createStatement().execute("CREATE INDEX IDX_HIST ON NUMERIC_TREND (HISTORY_ID)");
    }
  }

  @AfterEach
  void tearDown() throws Exception
  {
    try (Connection c = db.getConnection()) { c.createStatement().execute("SHUTDOWN"); }
    Sys.getStation().getDrivers().remove("rdbUpdTestNet");
    Sys.getStation().getDrivers().remove("rdbUpdTestUpdater");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void submittedJobSkipsTheUnlicensedDatabaseThenUpdatesBehindTheCheck() throws Exception
  {
    // the unlicensed database is in fault: the job skips it
    BJob job = (BJob)updater.submitUpdateJob().get();
    assertTrue(job.join(20000));
    assertEquals(BJobState.success, job.getJobState());
    assertFalse(db.getUseUnicodeEncodingScheme());

    // behind the check: descriptors are off while the tables change in one transaction

    BRdbmsUpdateJob update = new BHistoryUnicodeUpdateJob(updater);
    update.updateStarting(db, null);
    assertFalse(export.getEnabled());
    for (String table : update.getTableNamesToUpdate())
      update.updateTable(table);
    update.updateEnding();
    assertTrue(db.getUseUnicodeEncodingScheme());
    assertTrue(export.getEnabled());
    try (Connection c = db.getConnection(); ResultSet rs = c.getMetaData().getIndexInfo(null, null, "NUMERIC_TREND", false, false))
    {
      Set<String> indexes = new HashSet<>();
      while (rs.next()) indexes.add(rs.getString("INDEX_NAME"));
      assertTrue(indexes.contains("IDX_HIST"));
    }
  }

  @Test
  void aFailedTableConversionLeavesTheDatabaseOnItsOldScheme() throws Exception
  {
    // as updateTables does when a table fails: the job fails and the transaction still ends
    BRdbmsUpdateJob update = new BHistoryUnicodeUpdateJob(updater);
    update.updateStarting(db, null);
    assertFalse(db.getUseUnicodeEncodingScheme());
    update.failed(new SQLException("table NUMERIC_TREND not converted"));
    update.updateEnding();
    assertFalse(db.getUseUnicodeEncodingScheme());
  }

  private String oldHome;
  private BRdbmsNetwork net;
  private BHsqlDatabase db;
  private BHistoryUnicodeUpdater updater;
  private final BRdbmsHistoryExport export = new BRdbmsHistoryExport();
}
