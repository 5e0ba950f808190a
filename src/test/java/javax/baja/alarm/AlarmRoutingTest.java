/*
 * Tests the path from a point to an alarm recipient. The extension's change-of-state algorithm
 * turns a true value into an offnormal record for the class "Fire". The service stores the record
 * in the alarm database and routes it through that class, whose alarm topic is linked to the
 * console. build clears the database each time, so stored() starts empty. The tests check the
 * class counters, open and acked states through return to normal and ack, the default-class
 * fallback, routing posted on the class, and the escalation topics.
 */
package javax.baja.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm;
import javax.baja.control.BBooleanWritable;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A boolean point with an alarm extension, the alarm service with an alarm class "Fire" and a
 * console recipient linked to the class's topics, all running in the stand-in station.
 */
class AlarmRoutingTest
{
  BAlarmService service;
  BAlarmClass fire;
  BConsoleRecipient console;
  BBooleanWritable point;
  BAlarmSourceExt ext;
  final List<BAlarmRecord> received = new ArrayList<>();

  @BeforeEach
  void build()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmService", service);
    // The database may still hold records from earlier tests; try-with-resources closes the
    // connection.
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.clearAllRecords(null); }
    fire = new BAlarmClass();
    service.add("Fire", fire);
    console = new BConsoleRecipient();
    service.add("Console", console);
    console.linkTo("l1", fire, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    console.registerAlarmHandler((c, r) -> received.add(r));

    point = new BBooleanWritable();
    ext = new BAlarmSourceExt();
    // With this algorithm, setting the point true makes it offnormal, as the first test asserts.
    ext.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
    // The class is named by a string that must match the service's child "Fire".
    ext.getAlarmSourceInfo().setAlarmClass("Fire");
    point.add("alarm", ext);
    // The point goes into the station last, once its extension and class are already set.
    Sys.getStation().add("alarmPoint", point);
  }

  @AfterEach
  void remove()
  {
    Sys.getStation().remove("alarmPoint");
    Sys.getStation().getServices().remove("AlarmService");
  }

  /**
   * The writable outputs its fallback when no priority level is set, and none is set here, so each
   * call changes the output and drives the extension.
   */
  void setPoint(boolean v) { point.set(BBooleanWritable.fallback, new BStatusBoolean(v)); }

  /**
   * Each record is copied with newCopy, so the list can be read after the connection closes.
   */
  List<BAlarmRecord> stored()
  {
    List<BAlarmRecord> list = new ArrayList<>();
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      Cursor<BAlarmRecord> c = conn.scan();
      while (c.next()) list.add((BAlarmRecord)c.get().newCopy());
    }
    return list;
  }

  @Test
  void offnormalPointIsRoutedToItsClassAndStored()
  {
    setPoint(true);
    assertEquals(BAlarmState.offnormal, ext.getAlarmState());
    List<BAlarmRecord> recs = stored();
    assertEquals(1, recs.size());
    BAlarmRecord rec = recs.get(0);
    assertEquals(BSourceState.offnormal, rec.getSourceState());
    assertEquals("Fire", rec.getAlarmClass());
    assertTrue(rec.getAckRequired());
    assertNotNull(rec.getAlarmData().get("TimeZone"));
    assertEquals(1, fire.getOpenAlarmCount());
    assertEquals(1, fire.getInAlarmCount());
    assertEquals(rec.getTimestamp(), fire.getTimeOfLastAlarm());
    assertEquals(1, received.size());
    // Routing through "Fire" leaves the default class untouched.
    assertEquals(0, service.getDefaultAlarmClass().getTotalAlarmCount());

    // back to normal: the same record is updated, still open until acknowledged
    setPoint(false);
    recs = stored();
    assertEquals(1, recs.size());
    assertTrue(recs.get(0).isNormal());
    assertFalse(recs.get(0).getNormalTime().isNull());
    assertTrue(recs.get(0).isOpen());
    assertEquals(1, fire.getUnackedAlarmCount());

    // acknowledged through the service and the source's alarm support
    service.ackAlarm(recs.get(0));
    rec = stored().get(0);
    assertTrue(rec.isAcknowledged());
    assertFalse(rec.isOpen());
    assertEquals(0, fire.getOpenAlarmCount());
    // Three records reached the console: offnormal, return to normal, and ack.
    assertEquals(3, received.size());
  }

  @Test
  void alarmAckedBeforeNormalClosesOnNormal()
  {
    // Acked while still offnormal, the alarm stays open; the return to normal then closes it.
    setPoint(true);
    service.ackAlarm(stored().get(0));
    assertTrue(stored().get(0).isOpen());
    setPoint(false);
    assertFalse(stored().get(0).isOpen());
    assertEquals(0, fire.getOpenAlarmCount());
  }

  @Test
  void unknownClassGoesToDefaultAndRoutingAgainUpdates()
  {
    // No class by this name exists in the service.
    BAlarmRecord rec = new BAlarmRecord(point.getAbsoluteOrd(), "NoSuchClass", null, false);
    service.routeAlarm(rec);
    // Routing the same record twice updates the stored one, so one record remains and the default
    // class counts one alarm.
    service.routeAlarm(rec);
    List<BAlarmRecord> recs = stored();
    assertEquals(1, recs.size());
    assertEquals("defaultAlarmClass", recs.get(0).getAlarmClass());
    assertEquals(1, service.getDefaultAlarmClass().getTotalAlarmCount());
  }

  @Test
  void postedRouteRunsOnTheServiceQueue() throws Exception
  {
    BAlarmRecord rec = new BAlarmRecord(point.getAbsoluteOrd(), "Fire", null, false);
    // post queues the action, and waitForCompletion blocks up to 5000 ms so the asserts see its
    // result.
    fire.post(BAlarmClass.routeAlarm, rec, null).waitForCompletion(5000);
    assertEquals(1, stored().size());
    assertEquals(1, received.size());
  }

  @Test
  void escalationTopicsFireOnlyForEnabledLevels()
  {
    List<BAlarmRecord> level1 = new ArrayList<>(), level2 = new ArrayList<>();
    BConsoleRecipient c1 = new BConsoleRecipient(), c2 = new BConsoleRecipient();
    service.add("Level1", c1);
    service.add("Level2", c2);
    c1.linkTo("l", fire, BAlarmClass.escalatedAlarm1, BAlarmRecipient.routeAlarm);
    c2.linkTo("l", fire, BAlarmClass.escalatedAlarm2, BAlarmRecipient.routeAlarm);
    c1.registerAlarmHandler((c, r) -> level1.add(r));
    c2.registerAlarmHandler((c, r) -> level2.add(r));
    // Only level 1 is enabled, so although the record carries the level-2 facet, the asserts
    // expect the level-1 and plain topics to fire and the level-2 topic to stay silent.
    fire.setEscalationLevel1Enabled(true);

    BAlarmRecord rec = new BAlarmRecord(point.getAbsoluteOrd(), "Fire", null, false);
    rec.addAlarmFacet(BAlarmClass.ESCALATED, BString.make(BAlarmClass.LEVEL_2));
    service.routeAlarm(rec);
    assertEquals(1, level1.size());
    assertEquals(0, level2.size());
    assertEquals(1, received.size());
  }
}
