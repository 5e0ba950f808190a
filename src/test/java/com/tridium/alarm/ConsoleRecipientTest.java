/*
 * Tests BConsoleRecipient placed under a BAlarmService that each test adds to the station's
 * services and removes afterwards. They check that every registered handler receives routed alarms
 * even when one handler throws, that a disabled or unparented recipient refuses work, and that
 * open alarms, open sources and the initial query follow only the alarm classes linked to the
 * console.
 */
package com.tridium.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Cursor;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The console recipient under a running alarm service. */
class ConsoleRecipientTest
{
  BAlarmService service;
  BConsoleRecipient console;

  @BeforeEach
  void build()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmService", service);
    console = new BConsoleRecipient();
    // The recipient under the service is the one these tests expect to work; the unparented one
    // built in the disabled test is expected to throw.
    service.add("Console", console);
  }

  @AfterEach
  void remove() { Sys.getStation().getServices().remove("AlarmService"); }

  BAlarmRecord record() { return new BAlarmRecord(BOrd.make("station:|slot:/x"), "defaultAlarmClass", null, false); }

  @Test
  void everyRegisteredHandlerGetsTheAlarmUntilUnregistered()
  {
    List<String> got = new ArrayList<>();
    BiConsumer<BConsoleRecipient, BAlarmRecord> h1 = (c, r) -> got.add("h1");
    console.registerAlarmHandler(h1);
    // This handler throws, and the third must still run, so the list ends with only h1 and h3.
    console.registerAlarmHandler((c, r) -> { throw new IllegalStateException("bad handler"); });
    console.registerAlarmHandler((c, r) -> got.add("h3"));
    console.routeAlarm(record());
    assertEquals(List.of("h1", "h3"), got);

    // Unregistering takes the same object h1, which is why it is kept in a variable; the next
    // route adds only h3.
    console.unregisterAlarmHandler(h1);
    console.routeAlarm(record());
    assertEquals(List.of("h1", "h3", "h3"), got);
  }

  @Test
  void notOperationalWhenDisabledOrNotStarted()
  {
    // Disabled status makes both handleAlarm and registerAlarmHandler throw NotRunningException.
    console.setStatus(BStatus.disabled);
    assertThrows(NotRunningException.class, () -> console.handleAlarm(record()));
    assertThrows(NotRunningException.class, () -> console.registerAlarmHandler((c, r) -> {}));
    assertThrows(NotRunningException.class, () -> new BConsoleRecipient().handleAlarm(record()));
  }

  @Test
  void openAlarmsAndSourcesAreThoseOfSubscribedClasses()
  {
    // The database is emptied first so that only the three alarms routed below count.
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.clearAllRecords(null); }
    BAlarmClass a = new BAlarmClass();
    service.add("A", a);
    service.add("B", new BAlarmClass());
    // Only class A is linked to the console's routeAlarm; B receives an alarm but is not
    // subscribed.
    console.linkTo("la", a, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    service.routeAlarm(new BAlarmRecord(BOrd.make("station:|slot:/x"), "A", null, false));
    service.routeAlarm(new BAlarmRecord(BOrd.make("station:|slot:/x"), "A", null, false));
    service.routeAlarm(new BAlarmRecord(BOrd.make("station:|slot:/y"), "B", null, false));

    BUser user = new BUser();
    int n = 0;
    for (Cursor<BAlarmRecord> c = console.getOpenAlarms(user); c.next(); n++) assertEquals("A", c.get().getAlarmClass());
    // Two open alarms, both of class A; the class B alarm is not returned.
    assertEquals(2, n);
    Cursor<BAlarmSource> sources = console.getOpenAlarmSources(user);
    assertTrue(sources.next());
    // Both A alarms share source x, giving one source entry; y belongs to B and must not appear.
    assertEquals("station:|slot:/x", sources.get().getSource().get(0).toString());
    assertFalse(sources.next());
  }

  @Test
  void initialQueryNamesSubscribedClassesAndDefaultCatchAll()
  {
    // With no class linked, the query names the class as 'null'.
    assertEquals("alarm:|bql:select * from openAlarms where alarmClass = 'null'", console.getInitialAlarmQuery((javax.baja.user.BUser)null));

    BAlarmClass a = new BAlarmClass();
    service.add("A", a);
    console.linkTo("la", a, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    console.linkTo("ld", service.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    // Each linked class is named, and the catch-all term for any other class appears here, where
    // the default class is linked, but not in the query above.
    assertEquals("alarm:|bql:select * from openAlarms where ((alarmClass = 'A' or alarmClass = 'defaultAlarmClass'"
        + " or (alarmClass != 'defaultAlarmClass' and alarmClass != 'A')))",
      console.getInitialAlarmQuery((javax.baja.user.BUser)null));
  }
}
