package com.tridium.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;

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
    console.registerAlarmHandler((c, r) -> { throw new IllegalStateException("bad handler"); });
    console.registerAlarmHandler((c, r) -> got.add("h3"));
    console.routeAlarm(record());
    assertEquals(List.of("h1", "h3"), got);

    console.unregisterAlarmHandler(h1);
    console.routeAlarm(record());
    assertEquals(List.of("h1", "h3", "h3"), got);
  }

  @Test
  void notOperationalWhenDisabledOrNotStarted()
  {
    console.setStatus(BStatus.disabled);
    assertThrows(NotRunningException.class, () -> console.handleAlarm(record()));
    assertThrows(NotRunningException.class, () -> console.registerAlarmHandler((c, r) -> {}));
    assertThrows(NotRunningException.class, () -> new BConsoleRecipient().handleAlarm(record()));
  }

  @Test
  void initialQueryNamesSubscribedClassesAndDefaultCatchAll()
  {
    assertEquals("alarm:|bql:select * from openAlarms where alarmClass = 'null'", console.getInitialAlarmQuery((javax.baja.user.BUser)null));

    BAlarmClass a = new BAlarmClass();
    service.add("A", a);
    console.linkTo("la", a, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    console.linkTo("ld", service.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    assertEquals("alarm:|bql:select * from openAlarms where ((alarmClass = 'A' or alarmClass = 'defaultAlarmClass'"
        + " or (alarmClass != 'defaultAlarmClass' and alarmClass != 'A')))",
      console.getInitialAlarmQuery((javax.baja.user.BUser)null));
  }
}
