package com.tridium.rdb.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.naming.BHost;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.BRdbmsSession;
import javax.baja.rdb.ddl.BClustered;
import javax.baja.rdb.ddl.Constraint;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;

import org.junit.jupiter.api.Test;

/** The "mysql" scheme makes and pickles sessions; no connection passes the licence check. */
class BMySQLSchemeTest
{
  @Test
  void schemeMakesAndPicklesSessionsAndTheUnlicensedDatabaseGivesNoConnection() throws Exception
  {
    // the scheme is found as an ord's is: a host, then the scheme's query
    BRdbmsSession session = (BRdbmsSession)javax.baja.naming.BOrd.make("ip:localhost|mysql:3307").get();
    BMySQLDatabase db = (BMySQLDatabase)session.getDatabase();
    assertEquals("localhost", db.getHostname());
    assertEquals(3307, db.getPort());

    XElem xe = XElem.make("session");
    BMySQLScheme.INSTANCE.pickle(session, xe);
    BMySQLDatabase copy = (BMySQLDatabase)((BRdbmsSession)BMySQLScheme.INSTANCE.unpickle(xe)).getDatabase();
    assertEquals("localhost", copy.getHostname());
    assertEquals(3307, copy.getPort());

    RdbmsDialect dialect = (RdbmsDialect)db.getRdbmsContext();
    assertEquals("ALTER TABLE t DROP  PRIMARY KEY",
      dialect.getDropConstraint("t", Constraint.makePrimaryKey("pk", new String[] { "id" }, BClustered.unspecified)));

    BRdbmsNetwork net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("mysqlTestNet", net);
    try
    {
      net.add("db", db);
      assertNull(db.getConnection("user", BPassword.make("pw")));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("mysqlTestNet");
    }
  }
}
