package com.tridium.rdb.fox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.rdb.BResultSetTable;
import com.tridium.rdb.hsqldb.BHsqlDatabase;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SQL over fox: a client's "rdb" channel asks the station (here its own, over a session to its fox
 * port) to run the SQL of an ord on a database. The embedded database's licence is refused, so the
 * station refuses the query and the refusal comes back to the client; SQL naming a blacklisted
 * property is refused too. Behind the check, the rows of a query come as a result set table without
 * the columns of blacklisted properties.
 */
class BSqlSchemeChannelTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("sqlFoxTest").toString());
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(port));
    Sys.getStation().getServices().add("sqlFoxTestFox", fox);
    BRdbmsNetwork net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("sqlFoxTestNet", net);
    db = new BHsqlDatabase();
    db.setDatabaseName("sqlFox");
    net.add("db", db);
    try (Connection c = db.getConnection())
    {
      c.createStatement().execute("CREATE TABLE CARDS (NAME VARCHAR(20), PINNUMBER INTEGER)");
      c.createStatement().execute("INSERT INTO CARDS VALUES ('ann', 1234)");
      c.createStatement().execute("INSERT INTO CARDS VALUES ('bob', 5678)");
    }
  }

  @AfterEach
  void tearDown()
  {
    Sys.getStation().getDrivers().remove("sqlFoxTestNet");
    Sys.getStation().getServices().remove("sqlFoxTestFox");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void theStationRefusesTheQueryOnAnUnlicensedDatabaseAndTheRowsLeaveOutBlacklistedColumns() throws Exception
  {
    BFoxSession session = BFoxSession.make(new BIpHost("localhost"), port, false, null);
    session.engageNoRetry("sqlFoxTest");
    try
    {
      BSqlSchemeChannel channel = (BSqlSchemeChannel)session.getConnection().getChannels().get("rdb", BSqlSchemeChannel.TYPE);
      // the client's target of the whole ord (a local resolve would be refused here, before the channel)
      BOrd ord = BOrd.make("station:|slot:/Drivers/sqlFoxTestNet/db|sql:select * from CARDS order by NAME");
      OrdTarget base = new OrdTarget(null, db) { public BOrd getOrd() { return ord; } };
      Exception refused = assertThrows(Exception.class, () -> channel.resolve(base));
      assertTrue(refused.getMessage().contains("unlicensed"), refused.toString());

      assertThrows(BajaRuntimeException.class, () -> BOrd.make("station:|slot:/Drivers/sqlFoxTestNet/db|sql:select pinNumber from CARDS").resolve());
    }
    finally
    {
      session.disengage("sqlFoxTest");
    }

    try (Connection c = db.getConnection())
    {
      BResultSetTable<?> rows = new BResultSetTable<>(c, "select * from CARDS order by NAME", db.getRdbmsContext());
      assertEquals(2, rows.size());
      BComponent bob = rows.get(1);
      assertEquals("bob", bob.get("NAME").toString());
      assertNull(bob.get("PINNUMBER"));
    }
  }

  private String oldHome;
  private int port;
  private BHsqlDatabase db;
}
