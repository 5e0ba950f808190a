package com.tridium.history.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistoryException;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The local history database in a folder of its own: histories are created, written, queried,
 * renamed, resized, cleared and deleted through its connection, and survive a reopen.
 */
class LocalDbConnectionTest
{
  File dir;
  BLocalHistoryDatabase db;
  final BHistoryId id = BHistoryId.make("dev", "temp");

  @BeforeEach
  void open() throws Exception
  {
    dir = Files.createTempDirectory("histdb").toFile();
    db = new BLocalHistoryDatabase(dir);
    db.open();
  }

  static BAbsTime t(int minute) { return BAbsTime.make(1_700_000_000_000L + minute * 60_000L); }

  void appendValues(HistoryDatabaseConnection conn, BIHistory h, double... values)
  {
    for (int i = 0; i < values.length; i++)
      conn.append(h, new BNumericTrendRecord().set(t(i), values[i], BStatus.ok));
  }

  static List<Double> values(Cursor<BHistoryRecord> c)
  {
    List<Double> v = new ArrayList<>();
    while (c.next()) v.add(((BNumericTrendRecord)c.get()).getValue());
    return v;
  }

  @Test
  void createAppendQueryAndReopen()
  {
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
      assertThrows(DuplicateHistoryException.class, () -> conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec())));
      BIHistory h = conn.getHistory(id);
      appendValues(conn, h, 1, 2, 3, 4);
      assertEquals(4, conn.getRecordCount(h));
      assertEquals(t(0), conn.getFirstTimestamp(h));
      assertEquals(List.of(2.0, 3.0), values(conn.timeQuery(h, t(1), t(2)).cursor()));
      assertEquals(List.of(4.0, 3.0, 2.0, 1.0), values(conn.scan(h, true)));
    }
    db.close();
    BLocalHistoryDatabase again = new BLocalHistoryDatabase(dir);
    try (HistoryDatabaseConnection conn = again.getDbConnection(null))
    {
      BIHistory h = conn.getHistory(id);
      assertNotNull(h);
      assertEquals(List.of(1.0, 2.0, 3.0, 4.0), values(conn.scan(h)));
    }
  }

  @Test
  void aFileThatFailsToOpenFailsAgainTheSameWay() throws Exception
  {
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
    }
    db.close();
    // the file ends at its data offset: its record store is missing
    try (RandomAccessFile f = new RandomAccessFile(db.getFile(id, false), "rw")) { f.seek(8); f.setLength(f.readInt()); }
    BLocalHistoryDatabase again = new BLocalHistoryDatabase(dir);
    assertThrows(HistoryException.class, () -> again.getTable(id));
    assertThrows(HistoryException.class, () -> again.getTable(id));
  }

  @Test
  void rollingCapacityKeepsTheNewestRecords()
  {
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      BHistoryConfig cfg = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec(), BCapacity.makeByRecordCount(3));
      cfg.setFullPolicy(BFullPolicy.roll);
      conn.createHistory(cfg);
      BIHistory h = conn.getHistory(id);
      appendValues(conn, h, 1, 2, 3, 4, 5);
      assertEquals(List.of(3.0, 4.0, 5.0), values(conn.scan(h)));
    }
  }

  @Test
  void renameClearOldAndDelete()
  {
    try (HistoryDatabaseConnection conn = db.getDbConnection(null))
    {
      conn.createHistory(new BHistoryConfig(id, BStringTrendRecord.TYPE.getTypeSpec()));
      BIHistory h = conn.getHistory(id);
      for (int i = 0; i < 3; i++) conn.append(h, new BStringTrendRecord().set(t(i), "v" + i, BStatus.ok));
      conn.renameHistory(id, "renamed");
      BHistoryId newId = BHistoryId.make("dev", "renamed");
      assertNull(conn.getHistory(id));
      BIHistory r = conn.getHistory(newId);
      assertEquals(3, conn.getRecordCount(r));
      conn.clearOldRecords(newId, t(2));
      assertEquals(1, conn.getRecordCount(r));
      assertEquals("v2", ((BStringTrendRecord)conn.getLastRecord(r)).getValue());
      conn.deleteHistory(newId);
      assertTrue(!conn.exists(newId));
    }
  }
}
