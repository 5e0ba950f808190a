package com.tridium.orion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.orion.BOrionServiceTest.BTestApp;
import com.tridium.orion.BOrionServiceTest.BTestItem;
import com.tridium.orion.priv.fox.BFoxOrionSpace;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.rdb.hsqldb.BHsqlDatabase;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Orion over fox: a client's proxy Orion space (over a fox session to the station's own fox port)
 * lists the station's Orion databases and works on one through remote sessions and batches. The
 * station's embedded database is unlicensed, so its service boots no Orion database; the test boots
 * it behind that check, then drives the remote side.
 */
class FoxOrionSessionTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("orionFoxTest").toString());
    BRdbmsNetwork net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("orionFoxTestNet", net);
    rdb = new BHsqlDatabase();
    rdb.setDatabaseName("orionFoxDb");
    net.add("orionFoxDb", rdb);
    BComponent folder = new javax.baja.sys.BServiceContainer();
    service = new BOrionService();
    folder.add("OrionService", service);
    app = new BTestApp();
    app.setDbOrd(BOrd.make("station:|slot:/Drivers/orionFoxTestNet/orionFoxDb"));
    folder.add("App", app);
    Sys.getStation().getServices().add("orionFoxTest", folder);
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(port));
    Sys.getStation().getServices().add("orionFoxTestFox", fox);
  }

  @AfterEach
  void tearDown()
  {
    Sys.getStation().getServices().remove("orionFoxTestFox");
    Sys.getStation().getServices().remove("orionFoxTest");
    Sys.getStation().getDrivers().remove("orionFoxTestNet");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void aRemoteSessionStoresReadsAndDeletesObjectsOfTheStationsOrionDatabase() throws Exception
  {
    assertTrue(rdb.isFatalFault());
    BLocalOrionDatabase local = (BLocalOrionDatabase)service.getOrionDatabase(rdb);
    local.boot();

    BFoxSession session = BFoxSession.make(new BIpHost("localhost"), port, false, null);
    session.engageNoRetry("orionFoxTest");
    BFoxOrionSpace space = new BFoxOrionSpace();
    space.init(session);
    BOrionDatabase[] dbs = space.getOrionDatabases();
    assertEquals(1, dbs.length);
    BOrionDatabase db = dbs[0];
    assertEquals("orionFoxDb", db.getId());

    OrionSession s = db.createSession(null);
    BTestItem pump = new BTestItem();
    pump.setName("pump");
    s.insert(pump);
    BatchStatement batch = s.batchInsert(BTestItem.ORION_TYPE);
    for (String n : new String[] { "fan", "valve" })
    {
      BTestItem item = new BTestItem();
      item.setName(n);
      batch.add(item);
    }
    batch.execute();
    BTestItem[] all = (BTestItem[])s.scan(BTestItem.ORION_TYPE).toArray();
    assertEquals(3, all.length);
    assertTrue(all[2].getId() > pump.getId());   // the station's database gave the identities

    BTestItem read = (BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId()));
    assertEquals("pump", read.getName());
    BTestItem fan = (BTestItem)s.select(BTestItem.ORION_TYPE, new PropertyValue(BTestItem.name, BString.make("fan"))).toArray()[0];

    fan.setName("fan 2");
    s.update(fan);
    assertEquals("fan 2", ((BTestItem)local.createSession(null).read(BTestItem.ORION_TYPE, BInteger.make(fan.getId()))).getName());
    assertTrue(s.delete(read));
    assertNull(s.read(BTestItem.ORION_TYPE, BInteger.make(pump.getId())));
    assertEquals(1, s.update("UPDATE ORION_TESTITEM SET NAME = ? WHERE ID = ?", new javax.baja.sys.BSimple[] { BString.make("fan 3"), BInteger.make(fan.getId()) }));
    assertEquals("fan 3", ((BTestItem)s.read(BTestItem.ORION_TYPE, BInteger.make(fan.getId()))).getName());

    // an error of the station's database comes back to the client
    assertThrows(OrionException.class, () -> s.update("UPDATE NO_SUCH_TABLE SET X = 1"));

    // the session on the station is closed with the client's
    s.close();
    assertFalse(s.isOpen());
    assertThrows(OrionException.class, () -> s.scan(BTestItem.ORION_TYPE));
  }

  private String oldHome;
  private BHsqlDatabase rdb;
  private BOrionService service;
  private BTestApp app;
  private int port;
}
