/*
 * Reuses the transform-scheme fixture, appends one NaN record to its flow history and attaches a
 * cleanser node fed by the same source node as the rollup. The test resolves the cleanser directly
 * and collects the value column of every table it returns. The whole fixture is removed after each
 * test.
 */
package com.tridium.seriestransform.cleanser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.tridium.seriestransform.TransformSchemeTest;
import com.tridium.seriestransform.graph.BTransformGraph;

import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A cleanser node with its default detector and replacer puts zero in place of a NaN value.
 */
class BCleanserNodeTest
{
  /**
   * Set by build() before each test and read by the test.
   */
  BCleanserNode cleanser;

  @BeforeEach
  void build() throws Exception
  {
    TransformSchemeTest.buildGraph();
    synchronized (Sys.LOCK)
    {
      BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      try (HistoryDatabaseConnection conn = service.getDatabase().getDbConnection(null))
      {
        // The NaN record is stamped BASE + 2 h, after the six records at BASE through BASE + 100
        // min, so it comes last.
        conn.append(conn.getHistory(BHistoryId.make(service.getDatabase().getDeviceName(), "flow")),
                    new BNumericTrendRecord().set(BAbsTime.make(TransformSchemeTest.BASE + 2 * TransformSchemeTest.HOUR), Double.NaN, BStatus.ok));
      }
      BTransformGraph graph = (BTransformGraph)Sys.getStation().get("graph");
      cleanser = new BCleanserNode();
      graph.add("cleanser", cleanser);
      // The cleanser takes the source node's output, so it sees the raw records rather than the
      // hourly sums.
      cleanser.add("in", new BLink(graph.get("src").asComponent().getSlotPathOrd(), "transformOutput", "transformInputs", true));
    }
  }

  @AfterEach
  void remove()
  {
    TransformSchemeTest.removeGraph();
  }

  @Test
  void replacesNaNWithZero() throws Exception
  {
    List<Double> values = new ArrayList<>();
    // resolve returns an iterable of tables; the values from all of them are gathered in order.
    for (BSeriesTransformTable table : cleanser.resolve(null, Sys.getStation().getAbsoluteOrd()))
      try (TableCursor<BComplex> c = table.cursor())
      {
        while (c.next()) values.add(((BNumber)c.get().get("value")).getDouble());
      }
    // The six original values come through unchanged, followed by 0 where the NaN was.
    assertEquals(List.of(1d, 2d, 3d, 4d, 5d, 6d, 0d), values);
  }
}
