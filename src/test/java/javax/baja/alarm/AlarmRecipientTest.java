/*
 * Tests the filtering that a recipient applies before it hands a record to its handler, and how it
 * reports the alarm classes linked to it. Each test gets a new alarm service holding one console
 * recipient whose handler collects records into received. remove takes the service out of the
 * station afterwards.
 */
package javax.baja.alarm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.util.BDaysOfWeekBits;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The recipient base's filters and the alarm classes it is linked to. */
class AlarmRecipientTest
{
  BAlarmService service;
  BConsoleRecipient recipient;
  final List<BAlarmRecord> received = new ArrayList<>();

  @BeforeEach
  void build()
  {
    service = new BAlarmService();
    Sys.getStation().getServices().add("AlarmService", service);
    recipient = new BConsoleRecipient();
    service.add("Recipient", recipient);
    // Only records that pass the recipient's filters reach this handler, so received.size() counts
    // what passed.
    recipient.registerAlarmHandler((c, r) -> received.add(r));
  }

  @AfterEach
  void remove() { Sys.getStation().getServices().remove("AlarmService"); }

  /**
   * The argument decides whether the record is normal; the source and class are the same for every
   * record.
   */
  BAlarmRecord record(boolean normal) { return new BAlarmRecord(BOrd.make("station:|slot:/x"), "defaultAlarmClass", null, normal); }

  @Test
  void transitionsAndDaysFilterAlarms()
  {
    // With only to-offnormal transitions allowed, the normal record is dropped and the offnormal
    // one passes.
    recipient.setTransitions(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL));
    recipient.routeAlarm(record(true));
    assertEquals(0, received.size());
    recipient.routeAlarm(record(false));
    assertEquals(1, received.size());

    // An empty set of days drops alarms on any day.
    recipient.setDaysOfWeek(BDaysOfWeekBits.EMPTY);
    recipient.routeAlarm(record(false));
    assertEquals(1, received.size());
  }

  @Test
  void withoutRouteAcksOnlyAcksAfterNormalPass()
  {
    // With route acks off, the record acked by ack() is dropped, while the one acked at 1000
    // before its normal time of 2000 passes.
    recipient.setRouteAcks(false);
    BAlarmRecord acked = record(false);
    acked.ack();
    recipient.routeAlarm(acked);
    assertEquals(0, received.size());

    BAlarmRecord ackedAfterNormal = record(false);
    ackedAfterNormal.setAckState(BAckState.acked);
    ackedAfterNormal.setAckTime(BAbsTime.make(1000));
    ackedAfterNormal.setNormalTime(BAbsTime.make(2000));
    recipient.routeAlarm(ackedAfterNormal);
    assertEquals(1, received.size());
  }

  @Test
  void subscribedClassesFollowLinks()
  {
    BAlarmClass a = new BAlarmClass();
    service.add("A", a);
    recipient.linkTo("la", a, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    // A link from the escalatedAlarm2 topic counts as a level-2 escalation subscription, not a
    // plain one, and no link exists for level 4, so that array is empty.
    recipient.linkTo("le", service.getDefaultAlarmClass(), BAlarmClass.escalatedAlarm2, BAlarmRecipient.routeAlarm);
    assertArrayEquals(new String[] { "A" }, recipient.getSubscribedAlarmClasses());
    assertArrayEquals(new String[] { "defaultAlarmClass" }, recipient.getSubscribedEscalatedAlarmClasses(2));
    assertEquals(0, recipient.getSubscribedEscalatedAlarmClasses(4).length);
  }
}
