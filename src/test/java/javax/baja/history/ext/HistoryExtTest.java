/*
 * Adds a history service and a new boolean writable point to the running station before each test.
 * Each test attaches a history extension to the point, writes the point's fallback value and reads
 * back what was collected. records opens a connection on the service's database and runs an
 * unbounded time query over the extension's history, turning each record into its boolean value.
 * Every station change is made under Sys.LOCK, and remove undoes build after each test so services
 * and points do not pile up.
 */
package javax.baja.history.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BBooleanWritable;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A boolean point with history extensions under the running stand-in station, and the history
 * service: records are collected into the history database and read back with a time query.
 */
class HistoryExtTest
{
  BHistoryService service;
  BBooleanWritable point;
  /**
   * Static counter that gives each test's point its own slot name, histPoint1, histPoint2 and so
   * on, across all tests of the run.
   */
  static int count;

  @BeforeEach
  void build() throws Exception
  {
    System.setProperty("station.home", Files.createTempDirectory("histext").toString());
    synchronized (Sys.LOCK)
    {
      service = new BHistoryService();
      Sys.getStation().getServices().add("HistoryService", service);
      point = new BBooleanWritable();
      Sys.getStation().add("histPoint" + (++count), point);
    }
  }

  @AfterEach
  void remove()
  {
    synchronized (Sys.LOCK)
    {
      // Removed by its own slot name, because the counter makes that name differ from test to
      // test.
      Sys.getStation().remove(point.getName());
      Sys.getStation().getServices().remove("HistoryService");
    }
  }

  List<Boolean> records(BHistoryExt ext)
  {
    List<Boolean> values = new ArrayList<>();
    // Null start and end make the time query cover the whole history; the cursor closes before the
    // connection.
    try (HistorySpaceConnection conn = service.getDatabase().getConnection(null);
         Cursor<BHistoryRecord> c = conn.timeQuery(ext.getHistory(), null, null).cursor())
    {
      while (c.next()) values.add(((BBooleanTrendRecord)c.get()).getValue());
    }
    return values;
  }

  void setValue(boolean v)
  {
    // Writing fallback changes the point's value, which is what the extensions collect.
    synchronized (Sys.LOCK) { point.set("fallback", new BStatusBoolean(v)); }
  }

  @Test
  void covWritesFirstValueAndEachChange()
  {
    BBooleanCovHistoryExt ext = new BBooleanCovHistoryExt();
    ext.setEnabled(true);
    synchronized (Sys.LOCK) { point.add("cov", ext); }
    setValue(true);
    setValue(true);
    setValue(false);
    // Three writes of true, true, false give three records. The first, false, is the point's
    // initial value, recorded when the enabled extension is added. The repeated true adds nothing,
    // and each change adds one record.
    assertEquals(List.of(false, true, false), records(ext));
    // The history id is formed from the database's device name and the point's slot name, for
    // example /device/histPoint1.
    assertEquals("/" + service.getDatabase().getDeviceName() + "/" + point.getName(), ext.getHistoryConfig().getId().encodeToString());
  }

  @Test
  void disabledCovCollectsNothingUntilEnabled()
  {
    BBooleanCovHistoryExt ext = new BBooleanCovHistoryExt();
    synchronized (Sys.LOCK) { point.add("cov", ext); }
    setValue(true);
    // A disabled extension records nothing, even after the value changes.
    assertEquals(List.of(), records(ext));
    synchronized (Sys.LOCK) { ext.setEnabled(true); }
    // Enabling writes the current value, true, as the first record.
    assertEquals(List.of(true), records(ext));
  }

  @Test
  void intervalSamplesOnTheCollectionInterval() throws Exception
  {
    BBooleanIntervalHistoryExt ext = new BBooleanIntervalHistoryExt();
    ext.setEnabled(true);
    // The 300 ms sampling interval is set on the config before the extension goes into the
    // station.
    ext.getHistoryConfig().setInterval(BCollectionInterval.make(BRelTime.make(300)));
    synchronized (Sys.LOCK) { point.add("interval", ext); }
    setValue(true);
    Thread.sleep(1000);
    List<Boolean> values = records(ext);
    // A one-second sleep at 300 ms sampling gives about three samples; the range of 2 to 4 allows
    // for timing jitter.
    assertTrue(values.size() >= 2 && values.size() <= 4, "samples: " + values);
    // The test expects the first sample to already hold true, which was set right after the
    // extension was added.
    assertTrue(values.get(0));
  }
}
