package com.tridium.history.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The audit history service under the running stand-in station: it becomes the station's auditor
 * and appends audit records to the AuditHistory; login events go to the security history only.
 */
class AuditHistoryTest
{
  BHistoryService histories;
  BAuditHistoryService audit;

  @BeforeEach
  void build() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("audit").toString());
    synchronized (Sys.LOCK)
    {
      histories = new BHistoryService();
      Sys.getStation().getServices().add("HistoryService", histories);
      audit = new BAuditHistoryService();
      Sys.getStation().getServices().add("AuditHistoryService", audit);
    }
  }

  @AfterEach
  void remove()
  {
    synchronized (Sys.LOCK)
    {
      Sys.getStation().getServices().remove("AuditHistoryService");
      Sys.getStation().getServices().remove("HistoryService");
    }
  }

  List<BAuditRecord> records(String historyName)
  {
    List<BAuditRecord> list = new ArrayList<>();
    try (HistorySpaceConnection conn = histories.getDatabase().getConnection(null))
    {
      BIHistory h = conn.getHistory(BHistoryId.make(histories.getDatabase().getDeviceName(), historyName));
      try (Cursor<BHistoryRecord> c = conn.scan(h))
      {
        while (c.next()) if (c.get() instanceof BAuditRecord) list.add((BAuditRecord)c.get());
      }
    }
    return list;
  }

  @Test
  void auditEventsAreAppendedButLoginsAreNot()
  {
    assertSame(audit, Sys.getAuditor());
    Sys.getAuditor().audit(new AuditEvent("Changed", "slot:/Fan", "fallback", "false", "true", "admin"));
    Sys.getAuditor().audit(new AuditEvent("Login", "station", "", "", "", "admin"));
    List<BAuditRecord> recs = records("AuditHistory");
    assertEquals(1, recs.size());
    assertEquals("Changed", recs.get(0).getOperation());
    assertEquals("admin", recs.get(0).getUserName());
    assertTrue(recs.get(0).toString(null).endsWith("[admin] Changed;slotName=fallback;oldValue=false;value=true"), recs.get(0).toString(null));
  }

  @Test
  void aServiceStartedBeforeTheHistoryServiceAppendsOnceItIsThere()
  {
    synchronized (Sys.LOCK)
    {
      Sys.getStation().getServices().remove("AuditHistoryService");
      Sys.getStation().getServices().remove("HistoryService");
      audit = new BAuditHistoryService();
      Sys.getStation().getServices().add("AuditHistoryService", audit);
      histories = new BHistoryService();
      Sys.getStation().getServices().add("HistoryService", histories);
    }
    Sys.getAuditor().audit(new AuditEvent("Changed", "slot:/Fan", "fallback", "false", "true", "admin"));
    assertEquals(1, records("AuditHistory").size());
  }

  @Test
  void aRecordOlderThanTheLastGetsTheLastTimestamp()
  {
    BAbsTime now = BAbsTime.now();
    audit.audit(new BAuditRecord(now, "Changed", "slot:/a", "x", "1", "2", "admin"));
    audit.audit(new BAuditRecord(BAbsTime.make(now.getMillis() - 60_000), "Added", "slot:/b", "y", "", "3", "admin"));
    List<BAuditRecord> recs = records("AuditHistory");
    assertEquals(2, recs.size());
    assertEquals(now, recs.get(1).getTimestamp());
    assertNotEquals("Added", recs.get(1).getOperation());
  }
}
