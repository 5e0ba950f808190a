/*
 * Drives AlarmStore directly on files in a JUnit temporary directory, without an alarm service.
 * One test appends records out of time order, updates one, closes and reopens the file, then
 * checks counts, time order, source and open-state queries, and clearing. The other tests check
 * that a capacity limit drops the oldest records and that a file with a foreign header fails to
 * open with IOException.
 */
package com.tridium.alarm.db.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The paged alarm file store, without an alarm service. */
class AlarmStoreTest
{
  @TempDir File dir;

  /**
   * The class is always Fire, the text goes into msgText, and the timestamp is set explicitly so
   * that ordering can be asserted.
   */
  static BAlarmRecord record(String source, long time, String text)
  {
    BAlarmRecord r = new BAlarmRecord(BOrd.make("station:|slot:/" + source), "Fire", BFacets.make("msgText", BString.make(text)), false);
    r.setTimestamp(BAbsTime.make(time));
    return r;
  }

  static List<BAlarmRecord> all(Cursor<BAlarmRecord> c)
  {
    List<BAlarmRecord> list = new ArrayList<>();
    while (c.next()) list.add((BAlarmRecord)c.get().newCopy());
    return list;
  }

  @Test
  void recordsAreKeptAcrossReopenWithIndexesAndCounts() throws Exception
  {
    File f = new File(dir, "alarm.adb");
    AlarmStore store = new AlarmStore(f);
    store.open();
    BAlarmRecord a = record("a", 1000, "x".repeat(1500));    // spans several pages
    BAlarmRecord b = record("b", 2000, "b|1");
    BAlarmRecord a2 = record("a", 3000, "a2");
    // Appended as b, a, a2, but after reopen the scan must return them by timestamp: 1000, 2000,
    // 3000.
    store.append(b);
    store.append(a);
    store.append(a2);
    a.setNormalTime(BAbsTime.make(4000));
    a.setSourceState(javax.baja.alarm.BSourceState.normal);
    a.ack();
    // The update leaves a normal and acknowledged, so of source a's two records only a2 stays
    // open, giving an open count of 1.
    store.update(a);
    store.flush();
    store.close();

    store = new AlarmStore(f);
    store.open();
    assertEquals(3, store.getRecordCount());
    List<BAlarmRecord> scan = all(store.scan());
    assertEquals(List.of(1000L, 2000L, 3000L), scan.stream().map(r -> r.getTimestamp().getMillis()).toList());
    assertEquals("x".repeat(1500), scan.get(0).getAlarmData().get("msgText").toString());
    assertTrue(scan.get(0).isAcknowledged());
    assertEquals("b|1", scan.get(1).getAlarmData().get("msgText").toString());
    // From 1500 with a null end returns 2000 and 3000, so a null end leaves the range open.
    assertEquals(List.of(2000L, 3000L), all(store.timeQuery(BAbsTime.make(1500), null)).stream().map(r -> r.getTimestamp().getMillis()).toList());
    // The open records are b and a2.
    assertEquals(2, all(store.getOpenAlarms()).size());
    BOrdList srcA = BOrdList.make(BOrd.make("station:|slot:/a"));
    assertEquals(2, all(store.getAlarmsForSource(srcA)).size());
    assertEquals(1, all(store.getOpenAlarmsForSource(srcA)).size());
    assertEquals(1, store.getOpenCount(srcA));
    assertEquals(1, store.getOpenUnackCount(srcA));
    assertEquals(a2.getUuid(), store.getRecord(a2.getUuid()).getUuid());

    // Clearing before 2500 removes a (1000) and b (2000), leaving only a2.
    store.clearOldRecords(BAbsTime.make(2500), null);
    assertEquals(1, store.getRecordCount());
    store.clearRecord(a2.getUuid(), null);
    assertNull(store.getRecord(a2.getUuid()));
    // With a2 cleared, source a has no open record left.
    assertEquals(0, store.getOpenCount(srcA));
    store.clearAllRecords(null);
    assertEquals(0, store.getRecordCount());
    store.close();
  }

  @Test
  void capacityDropsOldestRecords() throws Exception
  {
    AlarmStore store = new AlarmStore(new File(dir, "cap.adb"));
    // The capacity is set before open; of four appends, only the two newest, 3000 and 4000,
    // remain.
    store.setCapacity(2);
    store.open();
    for (int i = 1; i <= 4; i++) store.append(record("s", i * 1000, "r" + i));
    assertEquals(List.of(3000L, 4000L), all(store.scan()).stream().map(r -> r.getTimestamp().getMillis()).toList());
    store.close();
  }

  @Test
  void foreignFileIsRefused() throws Exception
  {
    File f = new File(dir, "bad.adb");
    // A file holding two ints that are not the store's header must make open throw IOException.
    try (RandomAccessFile io = new RandomAccessFile(f, "rw")) { io.writeInt(42); io.writeInt(1); }
    assertThrows(IOException.class, () -> new AlarmStore(f).open());
  }
}
