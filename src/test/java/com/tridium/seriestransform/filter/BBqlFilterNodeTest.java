package com.tridium.seriestransform.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.tridium.seriestransform.TransformSchemeTest;
import com.tridium.seriestransform.graph.BTransformGraph;

import javax.baja.collection.TableCursor;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A BQL filter node linked to the history source passes the records its query accepts.
 */
class BBqlFilterNodeTest
{
  @BeforeEach
  void build() throws Exception
  {
    TransformSchemeTest.buildGraph();
  }

  /**
   * A filter of the query fed by the source (query and link set as a saved station loads them), then
   * started under the graph (a link added to a running node has the graph check its nodes' schemas,
   * which clears their faults).
   */
  static BBqlFilterNode filter(String query)
  {
    synchronized (Sys.LOCK)
    {
      BTransformGraph graph = (BTransformGraph)Sys.getStation().get("graph");
      BBqlFilterNode filter = new BBqlFilterNode();
      filter.setQueryText(query);
      filter.add("in", new BLink(graph.get("src").asComponent().getSlotPathOrd(), "transformOutput", "transformInputs", true));
      graph.add("filter", filter);
      return filter;
    }
  }

  @AfterEach
  void remove()
  {
    TransformSchemeTest.removeGraph();
  }

  @Test
  void passesTheRecordsTheQueryAccepts() throws Exception
  {
    BBqlFilterNode filter = filter("value > 2 AND NOT (value = 4 OR value >= 6)");
    assertEquals(BStatus.ok, filter.getStatus());
    List<Double> values = new ArrayList<>();
    for (BSeriesTransformTable table : filter.resolve(null, Sys.getStation().getAbsoluteOrd()))
      try (TableCursor<BComplex> c = table.cursor())
      {
        while (c.next()) values.add(((BNumber)c.get().get("value")).getDouble());
      }
    assertEquals(List.of(3d, 5d), values);
  }

  @Test
  void faultsOnABadQuery()
  {
    BBqlFilterNode filter = filter("value >");
    assertEquals(BStatus.fault, filter.getStatus());
  }
}
