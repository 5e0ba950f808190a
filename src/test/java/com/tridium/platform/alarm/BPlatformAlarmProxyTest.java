/*
 * Attaches an alarm proxy to the shared station, gives it alarm support with an alarm class, and
 * registers a listener that collects fired records. Two offnormal records are made, one backdated,
 * and only the newer is fired; ack results then show which record the proxy accepts.
 */
package com.tridium.platform.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A platform alarm reaches the proxy's listeners; only the latest alarm of a state can be acked. */
class BPlatformAlarmProxyTest
{
  @AfterEach
  void cleanUp()
  {
    // The station is shared between tests, so the proxy is removed to let the slot name be reused.
    if (Sys.getStation().get("platAlarm") != null) Sys.getStation().remove("platAlarm");
  }

  @Test
  void firesToListenersAndAcksOnlyTheLatestAlarm()
  {
    BPlatformAlarmProxy proxy = new BPlatformAlarmProxy();
    Sys.getStation().add("platAlarm", proxy);
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setAlarmClass("platformClass");
    proxy.setAlarmSupport(support);
    List<BPlatformServiceAlarmRecord> heard = new ArrayList<>();
    proxy.addPlatformServiceAlarmListener(heard::add);

    BPlatformServiceAlarmRecord first = support.makeNewOffnormalAlarm();
    // Pushes the first record one second back, so it is strictly older than the one made next.
    first.setTimestamp(BAbsTime.make(first.getTimestamp().getMillis() - 1000));
    BPlatformServiceAlarmRecord latest = support.makeNewOffnormalAlarm();
    proxy.firePlatformServiceAlarmEvent(latest);

    assertEquals(1, heard.size());
    // The record's source is the proxy's slot path in the station.
    assertEquals("slot:/platAlarm", heard.get(0).getSource().toString());
    assertEquals(BPlatformServiceSourceState.offnormal, heard.get(0).getSourceState());
    // A copy of the latest record is accepted, so the ack does not need the fired object itself.
    assertTrue(proxy.ackAlarm((BPlatformServiceAlarmRecord)latest.newCopy()).getBoolean());
    assertFalse(proxy.ackAlarm(first).getBoolean());
    // A to-normal record is refused as well.
    assertFalse(proxy.ackAlarm(support.makeToNormal()).getBoolean());
  }
}
