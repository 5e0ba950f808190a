package com.tridium.rdb.hsqldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The embedded database under the station: licence gate, queries, defrag and save, shutdown. */
class BHsqlDatabaseTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    home = Files.createTempDirectory("hsqlTest").toFile();
    System.setProperty("station.home", home.getPath());
    net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("hsqlTestNet", net);
    db = new BHsqlDatabase();
    db.setDatabaseName("testDb");
    net.add("db", db);
  }

  @AfterEach
  void tearDown()
  {
    Sys.getStation().getDrivers().remove("hsqlTestNet");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void runsBehindTheLicenceCheckThenQueriesDefragsSavesAndShutsDown() throws Exception
  {
    // the licence is refused: the database faults and rdbmsStarted is not reached
    assertTrue(db.getStatus().isFault());
    assertEquals(null, db.get("defragAndSavePeriodicSchedulePeriodicScheduleLink"));

    db.rdbmsStarted();
    assertNotEquals(null, db.get("defragAndSavePeriodicSchedulePeriodicScheduleLink"));

    try (Connection c = db.getConnection())
    {
      c.createStatement().execute("CREATE TABLE T (ID INTEGER, NAME VARCHAR(20))");
      PreparedStatement p = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
      p.setInt(1, 7);
      p.setString(2, "seven");
      p.executeUpdate();
      ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM T WHERE ID = 7");
      assertTrue(rs.next());
      assertEquals("seven", rs.getString(1));
    }
    assertTrue(new File(home, "hsqldb/testDb.properties").exists());

    // CHECKPOINT DEFRAG then a synchronous station save
    db.defragAndSave();
    assertTrue(new File(home, "config.bog").exists());

    // with defragOnSave the action does nothing; its flags mark it hidden and read-only
    new File(home, "config.bog").delete();
    db.setDefragOnSave(true);
    assertEquals(5, db.getFlags(BHsqlDatabase.defragAndSave) & 5);
    db.defragAndSave();
    assertFalse(new File(home, "config.bog").exists());

    net.remove("db");
    try (Connection c = db.getConnection())
    {
      // SHUTDOWN closed the files: a new connection reopens the database with its table
      ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM T");
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      c.createStatement().execute("SHUTDOWN");
    }
  }

  private String oldHome;
  private File home;
  private BRdbmsNetwork net;
  private BHsqlDatabase db;
}
