package com.tridium.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.rollup.BHistoryRollup;
import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.history.rollup.BRollupInterval;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Delta and rollup queries over a numeric history of the local database.
 */
class HistoryQueriesTest
{
  BLocalHistoryDatabase db;
  HistoryDatabaseConnection conn;
  BIHistory history;

  static BAbsTime t(int minute) { return BAbsTime.make(1_700_000_040_000L + minute * 60_000L); }

  @BeforeEach
  void fill() throws Exception
  {
    db = new BLocalHistoryDatabase(Files.createTempDirectory("histq").toFile());
    conn = db.getDbConnection(null);
    BHistoryConfig cfg = new BHistoryConfig(BHistoryId.make("dev", "meter"), BNumericTrendRecord.TYPE.getTypeSpec());
    BRolloverValue max = new BRolloverValue();
    max.setUnspecified(false);
    max.setValue(100);
    cfg.add("maxRolloverValue", max);
    conn.createHistory(cfg);
    history = conn.getHistory(cfg.getId());
    double[] counter = { 90, 95, 3, 10 };
    for (int i = 0; i < counter.length; i++)
      conn.append(history, new BNumericTrendRecord().set(t(i), counter[i], BStatus.ok));
  }

  @Test
  void deltaUsesTheRecordBeforeStartAndRollsOver()
  {
    List<Double> deltas = new ArrayList<>();
    try (Cursor<BHistoryRecord> c = new BHistoryDeltaQuery(history, t(1), null).cursor())
    {
      while (c.next()) deltas.add(((BNumericTrendRecord)c.get()).getValue());
    }
    assertEquals(List.of(5.0, 8.0, 7.0), deltas);
  }

  /** Each interval holds the records after its start up to and including its end. */
  @Test
  void rollupSumsPerInterval()
  {
    List<String> rows = new ArrayList<>();
    try (Cursor<BHistoryRecord> c = new BHistoryRollup(conn.timeQuery(history, null, null), BRelTime.makeMinutes(2)).cursor())
    {
      while (c.next())
      {
        BHistoryRollupRecord r = (BHistoryRollupRecord)c.get();
        rows.add(r.getCount() + ":" + r.getMin() + "-" + r.getMax() + ":" + r.getSum());
      }
    }
    assertEquals(List.of("2:3.0-95.0:98.0", "1:10.0-10.0:10.0"), rows);
  }

  /** A history without records rolls up to no rows. */
  @Test
  void rollupOfAnEmptyHistoryHasNoRows()
  {
    BHistoryConfig cfg = new BHistoryConfig(BHistoryId.make("dev", "empty"), BNumericTrendRecord.TYPE.getTypeSpec());
    conn.createHistory(cfg);
    try (Cursor<BHistoryRecord> c = BHistoryRollup.rollup(null, conn.timeQuery(conn.getHistory(cfg.getId()), null, null), BRollupInterval.hourly).cursor())
    {
      assertFalse(c.next());
    }
  }
}
