package com.tridium.seriestransform.timeshift;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.seriestransform.TransformSchemeTest;
import com.tridium.seriestransform.graph.BTransformGraph;
import com.tridium.seriestransform.scale.BScaleFactor;
import com.tridium.seriestransform.scale.BScaleNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * A scale node (value times 0.001) and a time shift node (one hour on) between the history source and
 * the graph's terminal.
 */
class BTimeShiftNodeTest
{
  BTimeShiftNode shift;

  @BeforeEach
  void build() throws Exception
  {
    TransformSchemeTest.buildGraph();
    synchronized (Sys.LOCK)
    {
      BTransformGraph graph = (BTransformGraph)Sys.getStation().get("graph");
      BScaleNode scale = new BScaleNode();
      BScaleFactor factor = new BScaleFactor();
      factor.set("inputFieldName", BString.make("value"));
      scale.getScaleFactors().add("value", factor);
      graph.add("scale", scale);
      scale.add("in", new BLink(graph.get("src").asComponent().getSlotPathOrd(), "transformOutput", "transformInputs", true));
      shift = new BTimeShiftNode();
      shift.setShift(BRelTime.makeHours(1));
      graph.add("shift", shift);
      shift.add("in", new BLink(scale.getSlotPathOrd(), "transformOutput", "transformInputs", true));
      // the terminal takes the shifted records, as they come from the raw (non-quantized) source
      BComponent terminal = graph.get("out").asComponent();
      terminal.remove("in");
      terminal.add("in", new BLink(shift.getSlotPathOrd(), "transformOutput", "transformInputs", true));
    }
    // the factor typed as a user types it at the start program
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Station(new PrintStream(out, true)).run("set /graph/scale/scaleFactors/value factor 0.001");
    assertEquals("factor = 0.001", out.toString().trim());
  }

  @AfterEach
  void remove()
  {
    TransformSchemeTest.removeGraph();
  }

  @Test
  @SuppressWarnings("unchecked")
  void scalesTheValuesAndShiftsTheTimesIntoTheTerminal() throws Exception
  {
    BITable<BComplex> table = (BITable<BComplex>)BOrd.make("station:|slot:/graph|transform:").get();
    try (TableCursor<BComplex> c = table.cursor())
    {
      c.next();
      assertEquals(0.001, ((BNumber)c.get().get("value")).getDouble());
      assertEquals(TransformSchemeTest.BASE + TransformSchemeTest.HOUR, ((BAbsTime)c.get().get("timestamp")).getMillis());
    }
  }
}
