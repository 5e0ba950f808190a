package com.tridium.obixSeriesTransform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.tridium.seriestransform.TransformSchemeTest;

import javax.baja.naming.BOrd;
import javax.baja.obix.io.ObixEncoder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The agent on a transform graph summarises the graph's transformed table (count, start, end) and
 * offers the history query op at the graph's "~historyQuery" href.
 */
class TransformGraphAgentTest
{
  @BeforeEach
  void build() throws Exception { TransformSchemeTest.buildGraph(); }

  @AfterEach
  void remove() { TransformSchemeTest.removeGraph(); }

  @Test
  void summaryCountsTheRolledUpRowsAndOffersTheQuery() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObixEncoder out = new ObixEncoder("/obix", "http://localhost/obix/config/graph/", bytes);
    BTransformGraphAgent agent = new BTransformGraphAgent();
    assertTrue(agent.encode(BOrd.make("station:|slot:/graph").resolve(), out));
    agent.encodeFinishing();
    out.commit();
    String xml = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    assertTrue(xml.contains("name='count' val='2'") && xml.contains("name='end' val='2023-11-14T23:00:00Z'"), xml);
    assertTrue(xml.contains("name='query'") && xml.contains("~historyQuery"), xml);
    assertTrue(xml.contains("name='rollup'") && xml.contains("unsupported"), xml);
  }
}
