/*
 * Builds a local history database in a temporary directory that holds one numeric history with
 * four records one minute apart, then checks that history-scheme query bodies parse and resolve
 * against it. resolve parses a body with the scheme's shared instance and resolves it against the
 * station and the database. count walks a resolved table's cursor to count its records. The
 * database is rebuilt and refilled before each test, so record counts never carry over from one
 * test to the next.
 */
package javax.baja.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.tridium.history.db.BLocalHistoryDatabase;

import javax.baja.collection.BITable;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The "history:" ord scheme parses query bodies and resolves them against a history database.
 */
class HistorySchemeTest
{
  BLocalHistoryDatabase db;
  final OrdTarget base = new OrdTarget(null, Sys.getStation());

  /**
   * The minute index times 60 000 ms is added to a fixed base, so t(0) to t(3) are exactly one
   * minute apart and t(1), t(2) bound a two-minute span of records.
   */
  static BAbsTime t(int minute) { return BAbsTime.make(1_700_000_040_000L + minute * 60_000L); }

  @BeforeEach
  void fill() throws Exception
  {
    db = new BLocalHistoryDatabase(Files.createTempDirectory("hscheme").toFile());
    // The connection closes when the block ends, after the history is created and filled.
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(BHistoryId.make(db.getDeviceName(), "temp"), BNumericTrendRecord.TYPE.getTypeSpec()));
      BIHistory h = conn.getHistory(BHistoryId.make(db.getDeviceName(), "temp"));
      // Stores values 0 to 3 with ok status at t(0) to t(3); the four-record and two-record counts
      // below depend on this.
      for (int i = 0; i < 4; i++) conn.append(h, new BNumericTrendRecord().set(t(i), i, BStatus.ok));
    }
  }

  BObject resolve(String body)
  {
    return BHistoryScheme.INSTANCE.resolve(base, BHistoryScheme.INSTANCE.parse(body), db).get();
  }

  @SuppressWarnings("unchecked")
  static int count(BObject table)
  {
    int n = 0;
    // Unchecked cast to a table of history records; try-with-resources closes the cursor even when
    // next throws.
    try (Cursor<BHistoryRecord> c = ((BITable<BHistoryRecord>)table).cursor()) { while (c.next()) n++; }
    return n;
  }

  @Test
  void resolvesSpaceDeviceHistoryAndTimeRange()
  {
    assertSame(db, resolve("/"));
    assertEquals(db.getDeviceName(), ((BHistoryDevice)resolve("/" + db.getDeviceName())).getDeviceName());
    BIHistory h = (BIHistory)resolve("^temp");
    assertEquals(BHistoryId.make(db.getDeviceName(), "temp"), h.getId());
    assertEquals(4, count((BObject)h));
    // Start t(1) and end t(2) fall exactly on the records at minutes 1 and 2, and both are
    // counted, so both bounds are inclusive: 2 records.
    assertEquals(2, count(resolve("/" + db.getDeviceName() + "/temp?start=" + t(1).encodeToString() + ";end=" + t(2).encodeToString())));
  }

  @Test
  void badQueriesAreRefused()
  {
    // A device name the database does not have is refused with UnresolvedException.
    assertThrows(UnresolvedException.class, () -> resolve("/nodev/temp"));
    // Three segments below the root are more than the body syntax accepts, so parsing alone fails.
    assertThrows(SyntaxException.class, () -> BHistoryScheme.INSTANCE.parse("/a/b/c"));
  }
}
