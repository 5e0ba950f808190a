/*
 * Builds a two-node chain after the graph's history source: a scale node multiplies the "value"
 * field by ten, and a time shift node moves each timestamp one hour later. Resolving the last node
 * pulls records through the whole chain. The test checks both changes on the first record.
 */
package com.tridium.seriestransform.timeshift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.seriestransform.TransformSchemeTest;
import com.tridium.seriestransform.graph.BTransformGraph;
import com.tridium.seriestransform.scale.BScaleFactor;
import com.tridium.seriestransform.scale.BScaleNode;

import javax.baja.collection.TableCursor;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A scale node (value times ten) and a time shift node (one hour on) after the history source.
 */
class BTimeShiftNodeTest
{
  /**
   * Set in build() and resolved in the test, which makes it the end of the chain.
   */
  BTimeShiftNode shift;

  @BeforeEach
  void build() throws Exception
  {
    TransformSchemeTest.buildGraph();
    // All the nodes and links are added under the station lock, so the graph never runs with half
    // of the chain built.
    synchronized (Sys.LOCK)
    {
      BTransformGraph graph = (BTransformGraph)Sys.getStation().get("graph");
      BScaleNode scale = new BScaleNode();
      BScaleFactor factor = new BScaleFactor();
      // One scale factor reads the field "value" and multiplies it by 10, and is stored under the
      // same name.
      factor.set("inputFieldName", BString.make("value"));
      factor.set("factor", BDouble.make(10));
      scale.getScaleFactors().add("value", factor);
      graph.add("scale", scale);
      // The source feeds the scale node, and then the scale node feeds the shift node, so the data
      // flows src → scale → shift.
      scale.add("in", new BLink(graph.get("src").asComponent().getSlotPathOrd(), "transformOutput", "transformInputs", true));
      shift = new BTimeShiftNode();
      shift.setShift(BRelTime.makeHours(1));
      graph.add("shift", shift);
      shift.add("in", new BLink(scale.getSlotPathOrd(), "transformOutput", "transformInputs", true));
    }
  }

  @AfterEach
  void remove()
  {
    TransformSchemeTest.removeGraph();
  }

  @Test
  void scalesTheValuesAndShiftsTheTimes() throws Exception
  {
    // Resolving the shift node asks the scale node and the source for their tables in turn.
    BSeriesTransformTable[] tables = shift.resolve(null, Sys.getStation().getAbsoluteOrd());
    try (TableCursor<BComplex> c = tables[0].cursor())
    {
      // A first value of 10 means the source's first record held 1 (1 × 10). A timestamp of BASE +
      // HOUR means that record was stamped BASE before the one-hour shift.
      c.next();
      assertEquals(10, ((BNumber)c.get().get("value")).getDouble());
      assertEquals(TransformSchemeTest.BASE + TransformSchemeTest.HOUR, ((BAbsTime)c.get().get("timestamp")).getMillis());
    }
  }
}
