/*
 * Adds an RDBMS network with an embedded HSQL database to the station under a temporary station
 * home. It then renders create-table, drop-column, add-constraint and drop-table commands in that
 * database's context and runs them on one JDBC connection. Plain SQL in between inserts rows to
 * check the unique constraint and the cascading foreign key. The finally block removes the network
 * and restores station.home, clearing it if it was unset before.
 */
package javax.baja.rdb.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.tridium.rdb.hsqldb.BHsqlDatabase;

import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.RdbmsContext;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/** DDL commands render in the database's dialect and run there: keys, cascades, drops. */
class DdlCommandTest
{
  @Test
  void commandsRunInTheEmbeddedDatabase() throws Exception
  {
    // Kept so the finally block can restore the earlier value, or clear the property if it had
    // none.
    String oldHome = System.getProperty("station.home");
    System.setProperty("station.home", Files.createTempDirectory("ddlTest").toString());
    BRdbmsNetwork net = new BRdbmsNetwork();
    Sys.getStation().getDrivers().add("ddlTestNet", net);
    try
    {
      BHsqlDatabase db = new BHsqlDatabase();
      db.setDatabaseName("d");
      net.add("db", db);
      // Taken once the database is under the network; getDdl renders each command in its dialect.
      RdbmsContext cx = db.getRdbmsContext();
      try (Connection c = db.getConnection())
      {
        // PARENT gets an identity key ID and a unique NAME of width 20, with the named constraints
        // PK_PARENT and UQ_NAME.
        run(c, new CreateTable("PARENT",
          new Column[] { Column.makeIdentity("ID", true), Column.makeUnique("NAME", BString.TYPE, BString.DEFAULT, 20) },
          new Constraint[] { Constraint.makePrimaryKey("PK_PARENT", new String[] { "ID" }, BClustered.unspecified),
                             Constraint.makeUnique("UQ_NAME", new String[] { "NAME" }, BClustered.unspecified) }).getDdl(cx));
        // CHILD starts with a string PARENT column of width -1 and a CLOB note.
        run(c, new CreateTable("CHILD",
          new Column[] { Column.makeIdentity("ID", true), Column.make("PARENT", BString.TYPE, BString.DEFAULT, -1), Column.makeClob("NOTE") },
          new Constraint[] { Constraint.makePrimaryKey("PK_CHILD", new String[] { "ID" }, BClustered.unspecified) }).getDdl(cx));
        // PARENT is dropped and added back as INTEGER in plain SQL, so it can reference the
        // integer identity key.
        run(c, new DropColumn("CHILD", "PARENT").getDdl(cx));
        run(c, "ALTER TABLE CHILD ADD COLUMN PARENT INTEGER");
        // Foreign key from CHILD.PARENT to PARENT.ID; deleting a parent deletes its children.
        run(c, new AddConstraint("CHILD", Constraint.makeForeignKey("FK_PARENT", "PARENT", "PARENT", "ID", BOnDelete.cascade)).getDdl(cx));

        run(c, "INSERT INTO PARENT (NAME) VALUES ('a')");
        // Id 0 is the identity value the test expects for the first parent row; the foreign key
        // needs it to exist.
        run(c, "INSERT INTO CHILD (PARENT, NOTE) VALUES (0, 'n')");
        // the unique constraint holds, and deleting the parent cascades to its child
        assertThrows(SQLException.class, () -> run(c, "INSERT INTO PARENT (NAME) VALUES ('a')"));
        run(c, "DELETE FROM PARENT");
        // Counts the children left after the cascade; 0 is expected.
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM CHILD");
        rs.next();
        assertEquals(0, rs.getInt(1));

        run(c, new DropTable("CHILD").getDdl(cx));
        // Reading the dropped table fails.
        assertThrows(SQLException.class, () -> run(c, "SELECT * FROM CHILD"));
        // Shuts the embedded database down before the connection closes and the network is
        // removed.
        run(c, "SHUTDOWN");
      }
    }
    finally
    {
      Sys.getStation().getDrivers().remove("ddlTestNet");
      if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
    }
  }

  private static void run(Connection c, String sql) throws SQLException
  {
    c.createStatement().execute(sql);
  }
}
