/*
 * Builds a daemon status report request and feeds it parsed XML replies. The station name is
 * changed only while the message is built, showing the request string captures it at construction;
 * status and error message are then read before and after setting a success and an error reply.
 */
package com.tridium.platform.daemon.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

/** Daemon requests carry their parameters URL-encoded; a daemon reply is read as success or error. */
class DaemonMessageTest
{
  /**
   * Parses a literal reply string as UTF-8 into the element tree that setResponse takes.
   */
  private static XElem xml(String s) throws Exception
  {
    return XParser.make(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).parse();
  }

  @Test
  void reportRequestAndReplyStatus() throws Exception
  {
    // Restored in finally, so the shared station keeps its name even if construction throws.
    String name = Sys.getStation().getStationName();
    Sys.getStation().setStationName("my station");
    ReportStatusMessage report;
    try { report = new ReportStatusMessage(new String[] { "status" }, new String[] { "ok" }); }
    finally { Sys.getStation().setStationName(name); }
    assertEquals("report?station=" + Sys.getProtectedStationHome().getName()
      + "&displayname=my%20station&status=ok", report.getMessageString());
    // Null names give no request string at all.
    assertNull(new ReportStatusMessage(null, new String[0]).getMessageString());

    assertEquals(XmlResponseMessage.STATUS_INCOMPLETE, report.getStatus());
    // Before any reply, asking for the error message throws rather than returning null.
    assertThrows(IllegalStateException.class, report::getErrorMessage);
    report.setResponse(xml("<ok/>"));
    assertEquals(XmlResponseMessage.STATUS_SUCCESS, report.getStatus());
    assertNull(report.getErrorMessage());

    ReportStatusMessage failed = new ReportStatusMessage(new String[0], new String[0]);
    // The reply gives both localized and nonlocalized text, and the error message comes out as the
    // nonlocalized text.
    failed.setResponse(xml("<error><message><localized module='platform' key='no.such.key'/>"
      + "<nonlocalized text='station not found'/></message></error>"));
    assertEquals(XmlResponseMessage.STATUS_ERROR, failed.getStatus());
    assertEquals("station not found", failed.getErrorMessage());
  }
}
