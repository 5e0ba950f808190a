package com.tridium.aapup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.enums.BPupPeerTypeEnum;
import com.tridium.aapup.enums.BPupPrewriteAttributeEnum;
import com.tridium.aapup.point.BCvOverrideAction;
import com.tridium.aapup.point.BCvResetOverrideAction;
import com.tridium.aapup.point.BPupNumericProxyExt;

import java.lang.reflect.Field;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The network runs in the station, where its licence is refused (it stays faulted); behind that
 * check the test opens its comm to a scripted bus, so its timers, token and unsolicited messages
 * can be seen.
 */
class PupRunningNetworkTest
{
  BPupNetwork net;
  PupPeers peers;

  @BeforeEach
  void start() throws Exception
  {
    net = new BPupNetwork();
    net.setUnitNumber(1);
    net.getSerialPortConfig().setPortName("pupRunningTest");
    net.setResponseTimeout(BRelTime.make(300));
    net.setRetryCount(0);
    net.getTokenPassConfig().setTokenPassingEnabled(true);
    net.getTokenPassConfig().setPassToDownDevices(true);
    peers = new PupPeers("pupRunningTest");
    Sys.getStation().getDrivers().add("PupRunningNet", net);
    assertTrue(net.isFatalFault());
    net.startComm();
  }

  @AfterEach
  void stop() throws Exception
  {
    Sys.getStation().getDrivers().remove("PupRunningNet");
    peers.close();
  }

  @Test
  void tokenGoesToTheOldestPeerAndComesBackUnsolicited() throws Exception
  {
    net.getPeerList().addRecord(5, BPupPeerTypeEnum.fullAdminRoundRobin);
    net.getPeerList().addRecord(7, BPupPeerTypeEnum.irresponsiblePeer);
    assertFalse(net.getPeerList().addRecord(9, BPupPeerTypeEnum.slave));

    net.doPassToken();
    PupPeers.Request pass = peers.awaitRequest(3);
    assertNotNull(pass);
    assertEquals(5, pass.unit);
    assertEquals(1, pass.data[0]);
    assertFalse(net.hasToken());

    peers.send(1, 3, 5, 0);
    DeviceWait.until(net::hasToken);
    assertTrue(net.hasToken());

    peers.requests.clear();
    net.doPassToken();
    assertEquals(7, peers.awaitRequest(3).unit);
    assertTrue(net.getTokenPassConfig().getTokenSnoop().contains("[1>5][5>1]"), net.getTokenPassConfig().getTokenSnoop());
  }

  @Test
  void expiredTokenIsPassedAndRecoveredUntilTheNetworkIsDisabled() throws Exception
  {
    net.getPeerList().addRecord(5, BPupPeerTypeEnum.fullAdminRoundRobin);
    net.getTokenPassConfig().setTimePerToken(BRelTime.make(100));
    net.getTokenPassConfig().setTokenRecoveryTimeout(BRelTime.make(100));
    net.getTokenPassConfig().setTokenRecovery(true);
    net.getTokenPassConfig().setPassTokenOnTimeout(true);

    DeviceWait.until(() -> net.getTokenPassConfig().getTokenRecoveryCount() >= 2 && !net.hasToken());
    assertTrue(net.getTokenPassConfig().getTokenRecoveryCount() >= 2);
    assertEquals(5, peers.awaitRequest(3).unit);

    net.setEnabled(false);   // while the token is out and its recovery is due
    Thread.sleep(300);
    int count = net.getTokenPassConfig().getTokenRecoveryCount();
    Thread.sleep(600);
    assertEquals(count, net.getTokenPassConfig().getTokenRecoveryCount());
  }

  @Test
  void unsolicitedExceptionRaisesAnAlarmThatTheDeviceAcknowledges() throws Exception
  {
    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(5);
    net.add("Unit5", dev);
    peers.peer(5, r -> r.command == 13 ? PupPeers.ack(0, 0) : new int[] { 0x80, 0xFC, 0xFF });
    DeviceWait.until(() -> peers.requests.size() >= 4);   // the device's start reads its values
    Thread.sleep(200);                                      // and gets its last answer
    Field f = BPupDevice.class.getDeclaredField("alarmSupport");
    f.setAccessible(true);
    AlarmSupport alarms = (AlarmSupport)f.get(dev);

    // from unit 5: transaction 39, class 4, cause 4 (offnormal), channel 0x0100, text
    peers.send(0xFFFF, 15, 5, 0, 39, 0, 4, 4, 0, 1, 'H', 'i');
    DeviceWait.until(() -> alarms.getRecords().length > 0);
    assertEquals(1, alarms.getRecords().length);
    BAlarmRecord alarm = alarms.getRecords()[0];
    assertTrue(alarm.isAlarm());
    assertEquals(39, ((BInteger)alarm.getAlarmFacet("transaction")).getInt());
    assertTrue(alarm.getAlarmFacet("msgText").toString().contains("channel:100"), alarm.toString());

    assertFalse(dev.doAckAlarm(alarm).getBoolean());
    DeviceWait.until(alarm::isAcknowledged);
    assertTrue(alarm.isAcknowledged());
    assertEquals(39, peers.awaitRequest(13).data[0]);
  }

  @Test
  void exceptionReportAddressedToThisUnitRaisesAnAlarm() throws Exception
  {
    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(5);
    net.add("Unit5", dev);
    peers.peer(5, r -> new int[] { 0x80, 0xFC, 0xFF });
    DeviceWait.until(() -> peers.requests.size() >= 4);
    Thread.sleep(200);
    Field f = BPupDevice.class.getDeclaredField("alarmSupport");
    f.setAccessible(true);
    AlarmSupport alarms = (AlarmSupport)f.get(dev);

    peers.send(1, 15, 5, 0, 40, 0, 4, 4, 0, 1, 'H', 'i');   // to this network's unit number
    DeviceWait.until(() -> alarms.getRecords().length > 0);
    assertEquals(1, alarms.getRecords().length);
  }

  @Test
  void cvOverrideActionWritesTheOverrideStateThenTheValue() throws Exception
  {
    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(5);
    peers.peer(5, r -> r.command == 2 ? PupPeers.ack(0, 0) : new int[] { 0x80, 0xFC, 0xFF });
    net.add("Unit5", dev);
    DeviceWait.until(() -> peers.requests.size() >= 4);
    Thread.sleep(200);
    BNumericPoint point = new BNumericPoint();
    BPupNumericProxyExt proxy = new BPupNumericProxyExt();
    proxy.setChannel(0x0100);
    proxy.setAttribute("CV");
    proxy.setAttributeType(255);
    proxy.setPrewriteAttribute(BPupPrewriteAttributeEnum.oi);
    point.setProxyExt(proxy);
    dev.getPoints().add("Temp", point);
    assertTrue(point.get("CancelOverride") instanceof BCvResetOverrideAction);

    ((BCvOverrideAction)point.get("Override")).invoke(point, BDouble.make(30));
    DeviceWait.until(() -> peers.requests.stream().filter(r -> r.command == 2).count() >= 2);

    PupPeers.Request[] writes = peers.requests.stream().filter(r -> r.command == 2).toArray(PupPeers.Request[]::new);
    assertEquals(2, writes.length);
    assertEquals("OI", "" + (char)writes[0].data[2] + (char)writes[0].data[3]);
    assertEquals(1, writes[0].data[4]);
    assertEquals("CV", "" + (char)writes[1].data[2] + (char)writes[1].data[3]);
    assertEquals(30, writes[1].data[4]);
  }

  static final class DeviceWait
  {
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException
    {
      for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }
  }
}
