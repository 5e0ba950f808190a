package com.tridium.seriestransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.tridium.seriestransform.functions.BFunctionMapping;
import com.tridium.seriestransform.functions.BSumSeries;
import com.tridium.seriestransform.graph.BTransformGraph;
import com.tridium.seriestransform.interval.BSeriesIntervalEnum;
import com.tridium.seriestransform.rollup.BRollupIntervalEnum;
import com.tridium.seriestransform.rollup.BRollupNode;
import com.tridium.seriestransform.source.BHistorySourceNode;
import com.tridium.seriestransform.terminal.BTerminalNode;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A graph of a history source, a rollup and a terminal resolves through "transform:" to the
 * rolled-up table of the history's records.
 */
public class TransformSchemeTest
{
  public static final long HOUR = 3_600_000L;
  public static final long BASE = 472_222L * HOUR;

  @BeforeEach
  void build() throws Exception
  {
    buildGraph();
  }

  @AfterEach
  void remove()
  {
    removeGraph();
  }

  /** The history "flow" (1 to 6, twenty minutes apart) and the graph /graph summing it by the hour. */
  public static void buildGraph() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("transform").toString());
    synchronized (Sys.LOCK)
    {
      BHistoryService service = new BHistoryService();
      Sys.getStation().getServices().add("HistoryService", service);
      try (HistoryDatabaseConnection conn = service.getDatabase().getDbConnection(null))
      {
        BHistoryId id = BHistoryId.make(service.getDatabase().getDeviceName(), "flow");
        conn.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
        BIHistory h = conn.getHistory(id);
        // six records, twenty minutes apart: 1, 2, 3 in the first hour, 4, 5, 6 in the second
        for (int i = 0; i < 6; i++)
          conn.append(h, new BNumericTrendRecord().set(BAbsTime.make(BASE + i * HOUR / 3), i + 1, BStatus.ok));
      }

      BTransformGraph graph = new BTransformGraph();
      BHistorySourceNode src = new BHistorySourceNode();
      src.setDataSource(BFormat.make("history:/" + service.getDatabase().getDeviceName() + "/flow"));
      src.getQuantInterval().set("desc", BSeriesIntervalEnum.none);
      src.getSrcSchema().addField("timestamp", BAbsTime.TYPE.getTypeSpec(), null);
      src.getSrcSchema().addField("value", BDouble.TYPE.getTypeSpec(), null);
      graph.add("src", src);

      BRollupNode rollup = new BRollupNode();
      rollup.getInterval().set("desc", BRollupIntervalEnum.custom);
      rollup.getInterval().setTime(BRelTime.makeHours(1));
      BFunctionMapping sum = new BFunctionMapping();
      sum.setFunctionTypeSpec(BSumSeries.TYPE.getTypeSpec());
      sum.setArgumentFieldList("src.value");
      sum.setOutputField("value");
      rollup.getFunctionMap().add("sum", sum);
      graph.add("rollup", rollup);
      BTerminalNode terminal = new BTerminalNode();
      graph.add("out", terminal);
      Sys.getStation().add("graph", graph);
      rollup.add("in", new BLink(src.getSlotPathOrd(), "transformOutput", "transformInputs", true));
      terminal.add("in", new BLink(rollup.getSlotPathOrd(), "transformOutput", "transformInputs", true));
    }
  }

  public static void removeGraph()
  {
    synchronized (Sys.LOCK)
    {
      Sys.getStation().remove("graph");
      Sys.getStation().getServices().remove("HistoryService");
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void graphResolvesToRolledUpTable()
  {
    BITable<BComplex> table = (BITable<BComplex>)BOrd.make("station:|slot:/graph|transform:").get();
    List<Double> sums = new ArrayList<>();
    try (TableCursor<BComplex> c = table.cursor())
    {
      while (c.next()) sums.add(((BNumber)c.get().get("value")).getDouble());
    }
    assertEquals(List.of(6d, 15d), sums);
  }

  /** A complex parameter of the ord, the rollup's interval at two hours, sums all six records. */
  @Test
  @SuppressWarnings("unchecked")
  void complexParameterOfTheOrdSetsTheRollupInterval()
  {
    BITable<BComplex> table = (BITable<BComplex>)BOrd.make(
      "station:|transform:slot:/graph?/graph/rollup/interval=(desc=custom,time=7200000)").get();
    List<Double> sums = new ArrayList<>();
    try (TableCursor<BComplex> c = table.cursor())
    {
      while (c.next()) sums.add(((BNumber)c.get().get("value")).getDouble());
    }
    assertEquals(List.of(21d), sums);
  }

  /** A component parameter encoded into the ord sets its static and its dynamic properties. */
  @Test
  void encodedComponentParameterSetsItsStaticAndDynamicProperties() throws Exception
  {
    BRollupNode rollup = (BRollupNode)Sys.getStation().get("graph").asComponent().get("rollup");
    BFunctionMapping sum = (BFunctionMapping)rollup.getFunctionMap().get("sum");
    synchronized (Sys.LOCK) { sum.add("note", BString.make("before")); }
    BFunctionMapping value = (BFunctionMapping)sum.newCopy();
    value.setOutputField("total");
    value.set("note", BString.make("after"));
    BTransformQuery query = new BTransformQuery("slot:/graph");
    query.encodeParameter(new SlotPath("/graph/rollup/functionMap/sum"), value);
    BOrd.make("station:|transform:" + query.getBody()).get();
    assertEquals("total", sum.getOutputField());
    assertEquals("after", sum.get("note").toString());
  }

  /** A record on the hour after an empty hour is rolled up in its own hour, not in the empty one. */
  @Test
  @SuppressWarnings("unchecked")
  void recordOnTheHourAfterAnEmptyHourStartsItsOwnHour() throws Exception
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    try (HistoryDatabaseConnection conn = service.getDatabase().getDbConnection(null))
    {
      BIHistory h = conn.getHistory(BHistoryId.make(service.getDatabase().getDeviceName(), "flow"));
      conn.append(h, new BNumericTrendRecord().set(BAbsTime.make(BASE + 3 * HOUR), 7, BStatus.ok));
    }
    BITable<BComplex> table = (BITable<BComplex>)BOrd.make("station:|slot:/graph|transform:").get();
    List<Long> hours = new ArrayList<>();
    try (TableCursor<BComplex> c = table.cursor())
    {
      while (c.next()) hours.add((((BAbsTime)c.get().get("timestamp")).getMillis() - BASE) / HOUR);
    }
    assertEquals(List.of(0L, 1L, 3L), hours);
  }

  @Test
  void schemaCheckFaultsNodeOnUnknownFieldAndClearsWhenMended()
  {
    synchronized (Sys.LOCK)
    {
      BTransformGraph graph = (BTransformGraph)Sys.getStation().get("graph");
      BRollupNode rollup = (BRollupNode)graph.get("rollup");
      BFunctionMapping sum = (BFunctionMapping)rollup.getFunctionMap().get("sum");
      sum.setArgumentFieldList("src.flow");
      graph.forceSchemaCheck();
      assertEquals(BStatus.fault, rollup.getStatus());
      assertEquals(BStatus.fault, graph.getStatus());

      sum.setArgumentFieldList("src.value");
      graph.forceSchemaCheck();
      assertEquals(BStatus.ok, rollup.getStatus());
      assertEquals(BStatus.ok, graph.getStatus());
    }
  }
}
