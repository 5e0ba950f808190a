package com.tridium.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.baja.control.BBooleanWritable;
import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BBooleanCovHistoryExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The history service's enable/disable job switches the history extensions of the ords on and off.
 */
class HistoryExtStatusJobTest
{
  BHistoryService service;
  BBooleanCovHistoryExt a, b;

  @BeforeEach
  void build() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("hjob").toString());
    synchronized (Sys.LOCK)
    {
      service = new BHistoryService();
      Sys.getStation().getServices().add("HistoryService", service);
      for (String name : new String[] { "PumpA", "PumpB" })
      {
        BBooleanWritable p = new BBooleanWritable();
        p.add("history", new BBooleanCovHistoryExt());
        Sys.getStation().add(name, p);
      }
      a = (BBooleanCovHistoryExt)Sys.getStation().get("PumpA").asComponent().get("history");
      b = (BBooleanCovHistoryExt)Sys.getStation().get("PumpB").asComponent().get("history");
    }
  }

  @AfterEach
  void remove()
  {
    synchronized (Sys.LOCK)
    {
      Sys.getStation().remove("PumpA");
      Sys.getStation().remove("PumpB");
      Sys.getStation().getServices().remove("HistoryService");
    }
  }

  BJob run(boolean enable, BOrd... ords) throws Exception
  {
    BVector v = new BVector();
    for (int i = 0; i < ords.length; i++) v.add("o" + i, ords[i]);
    BOrd jobOrd;
    synchronized (Sys.LOCK) { jobOrd = enable ? service.enableExtensions(v) : service.disableExtensions(v); }
    BJob job = (BJob)jobOrd.resolve().get();
    for (int i = 0; i < 50 && !job.getJobState().isComplete(); i++) Thread.sleep(100);
    return job;
  }

  @Test
  void enablesThenDisablesTheExtensions() throws Exception
  {
    assertEquals(BJobState.success, run(true, a.getAbsoluteOrd(), b.getAbsoluteOrd()).getJobState());
    assertTrue(a.getEnabled() && b.getEnabled());
    assertEquals(BJobState.success, run(false, a.getAbsoluteOrd()).getJobState());
    assertFalse(a.getEnabled());
    assertTrue(b.getEnabled());
  }

  @Test
  void aBadOrdDoesNotStopTheOthers() throws Exception
  {
    BJob job = run(true, BOrd.make("station:|slot:/NoSuchPoint/history"), b.getAbsoluteOrd());
    assertEquals(BJobState.failed, job.getJobState());
    assertTrue(b.getEnabled());
    assertFalse(a.getEnabled());
  }
}
