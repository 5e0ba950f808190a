package com.tridium.rdb.jdbc.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import com.tridium.rdb.hsqldb.BHsqlDatabase;
import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/** Translators write framework values into SQL columns and read them back. */
class BColumnTranslatorTest
{
  @Test
  void valuesRoundTripThroughTheEmbeddedDatabase() throws Exception
  {
    String oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("transTest").toString());
    BRdbmsNetwork net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("transTestNet", net);
    try
    {
      BHsqlDatabase db = new BHsqlDatabase();
      db.setDatabaseName("t");
      net.add("db", db);
      RdbmsDialect dialect = (RdbmsDialect)db.getRdbmsContext();
      BColumnTranslator pw = new BPasswordTranslator(dialect, BPassword.DEFAULT);
      BColumnTranslator time = new BAbsTimeTranslator(dialect, BAbsTime.DEFAULT);
      // a simple with no translator of its own is kept as its string encoding
      BColumnTranslator simple = BColumnTranslator.makeTranslator(dialect, BOrd.NULL);
      assertTrue(simple instanceof BSimpleTranslator);
      BAbsTime t = BAbsTime.make(1_700_000_000_000L);

      try (Connection c = db.getConnection())
      {
        c.createStatement().execute("CREATE TABLE V (P VARCHAR(200), T BIGINT, I VARCHAR(20))");
        RdbmsPreparedStatement prep = new RdbmsPreparedStatement(c, "INSERT INTO V VALUES (?, ?, ?)");
        pw.setPreparedStatementValue(prep, 1, BPassword.make("dbSecret"), null);
        time.setPreparedStatementValue(prep, 2, t, null);
        simple.setPreparedStatementValue(prep, 3, BOrd.make("slot:/a"), null);
        prep.executeUpdate();

        ResultSet raw = c.createStatement().executeQuery("SELECT P FROM V");
        raw.next();
        assertNotEquals("dbSecret", raw.getString(1));

        RdbmsResultSet rs = new RdbmsResultSet(c.createStatement().executeQuery("SELECT P, T, I FROM V"));
        assertTrue(rs.next());
        assertEquals("dbSecret", ((BPassword)pw.getResultSetValue(rs, 1, null)).getValue());
        assertEquals(t, time.getResultSetValue(rs, 2, null));
        assertEquals(BOrd.make("slot:/a"), simple.getResultSetValue(rs, 3, null));

        // an empty password is stored as NULL and reads back empty
        prep = new RdbmsPreparedStatement(c, "UPDATE V SET P = ?");
        pw.setPreparedStatementValue(prep, 1, BPassword.make(""), null);
        prep.executeUpdate();
        rs = new RdbmsResultSet(c.createStatement().executeQuery("SELECT P FROM V"));
        assertTrue(rs.next());
        assertEquals("", ((BPassword)pw.getResultSetValue(rs, 1, null)).getValue());
        c.createStatement().execute("SHUTDOWN");
      }
    }
    finally
    {
      Sys.getStation().getDrivers().remove("transTestNet");
      if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
    }
  }
}
