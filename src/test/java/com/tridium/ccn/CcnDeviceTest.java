package com.tridium.ccn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.components.BCcnControllerList;
import com.tridium.ccn.job.BCcnAddDevicesJob;
import com.tridium.ccn.point.BCcnBooleanWritable;
import com.tridium.ccn.point.BCcnOutputProxy;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.platCcn.BCcnPlatformService;
import com.tridium.platCcn.CcnCommProps;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.util.BOverride;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check, with scripted controllers on the bus: devices added from a learn,
 * pinged, forced by their points, broadcast the time to, and alarms they send unasked.
 */
class CcnDeviceTest
{
  static final String PORT = "ccnDeviceTest";
  BCcnNetwork net;
  BCcnPlatformService platform;
  CcnControllers bus;

  @BeforeEach
  void startComm() throws Exception
  {
    net = new BCcnNetwork();
    net.setRetryCount(0);
    bus = new CcnControllers(PORT);
    platform = new BCcnPlatformService();
    platform.registerUnsolMsgListener(net.getUnsolicitedReceiveHandler());
    platform.openDriverComm(new CcnCommProps(PORT, 9600, (byte)0, (byte)0, (short)200, false, false));
    net.ccnPlatSrvc = platform;
    net.startComm();
    bus.block(0, 2, 32, 1, 1, 1, CcnControllers.header(32, "AHU_ONE", 6, 0));
  }

  @AfterEach
  void stopComm() throws Exception
  {
    net.stopComm();
    platform.closeDriver();
    bus.close();
  }

  BCcnDevice device(String name, int elem)
  {
    BCcnControllerEntry e = new BCcnControllerEntry();
    e.setDevName(name);
    e.setElemNo(elem);
    BCcnDevice d = new BCcnDevice(e);
    net.add(name, d);
    return d;
  }

  @Test
  void addDevicesJobCreatesTheChosenControllersOnce() throws Exception
  {
    BCcnControllerEntry a = new BCcnControllerEntry(), b = new BCcnControllerEntry();
    a.setDevName("AHU ONE");
    a.setElemNo(2);
    b.setDevName("9CHILL");
    b.setElemNo(5);
    BCcnControllerList list = new BCcnControllerList();
    list.setControllerList(new BCcnControllerEntry[] { a, b });

    BCcnAddDevicesJob job = new BCcnAddDevicesJob(net, list);
    job.submit(null);
    assertTrue(job.join(5000));
    BCcnAddDevicesJob again = new BCcnAddDevicesJob(net, list);
    again.submit(null);
    assertTrue(again.join(5000));

    BCcnDevice[] devices = net.getChildren(BCcnDevice.class);
    assertEquals(2, devices.length);
    assertEquals(2, devices[0].getElemNo());
    assertEquals("AHU ONE", devices[0].getDeviceName());
    assertEquals("D_9CHILL", devices[1].getName());
  }

  @Test
  void pingReadsTheDateTimeTableAndTellsOnOrOffLine()
  {
    bus.block(0, 2, 0x21, 1, 2, 33, new byte[] { 10, 30, 0 });
    BCcnDevice on = device("AHU", 2);
    BCcnDevice off = device("Gone", 9);
    on.doPing();
    off.doPing();
    assertEquals("On-Line", on.getDeviceStatus());
    assertEquals("Off-Line", off.getDeviceStatus());
    assertTrue(off.getDevicePingStatus().startsWith("error, no response"), off.getDevicePingStatus());
  }

  @Test
  void activeOverrideForcesTheControllersVariable() throws Exception
  {
    BCcnDevice dev = device("AHU", 2);
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("StatusDisplay", group);
    BCcnPicTable table = new BCcnPicTable();
    table.setTableType(0x11);
    group.add("STATUS", table);
    BCcnBooleanWritable fan = new BCcnBooleanWritable();
    BCcnOutputProxy proxy = new BCcnOutputProxy();
    proxy.setVariableNo(12);
    proxy.setPointDataType(1);
    proxy.setConfigFlags(0x80);
    proxy.setForceableFlag(true);
    fan.setProxyExt(proxy);
    table.add("FAN", fan);

    fan.doActive(new BOverride());

    CcnControllers.Msg force = bus.received.stream().filter(m -> m.command == 14).findFirst().orElse(null);
    assertNotNull(force);
    assertEquals(2, force.destAddr);
    assertEquals(12, ((force.data[0] & 0xff) << 8) | (force.data[1] & 0xff));
    assertEquals(4, force.data[2]);
    assertEquals(1.0f, ByteBuffer.wrap(force.data, 3, 4).getFloat());
    assertEquals("Supervisor Override", proxy.getForceLevel());
  }

  @Test
  void downloadGoesOnPastANameBlockItMayNotWrite() throws Exception
  {
    CcnControllers.Msg write = download(new com.tridium.ccn.components.BCcnPointEntry(
      0, "SAT", 2, false, 1, 2, 0, 0, 0, "72.5", 5, 3, 0, 0, "", 7, 3, "", 8, 3, 0, "", false, ""));
    assertEquals(5, write.data[2]);
  }

  @Test
  void downloadWritesABinaryMultiplierAsExponentAndMantissa() throws Exception
  {
    CcnControllers.Msg write = download(new com.tridium.ccn.components.BCcnPointEntry(
      0, "MUL", 6, false, 1, 3, 0, 0, 0, "123.4", 5, 0, 0, 0, "", 7, 0, "", 8, 0, 0, "", false, ""));
    assertEquals(-1, write.data[7]);   // exponent
    assertEquals(1234, ((write.data[8] & 0xff) << 8) | (write.data[9] & 0xff));
  }

  /** Downloads a status table holding the point to controller 0:2, which may write only its value block 5; the write sent. */
  CcnControllers.Msg download(com.tridium.ccn.components.BCcnPointEntry point) throws Exception
  {
    // block 6 of the device table: PIC type 12AB, version 2.3
    bus.block(0, 2, 32, 1, 6, 1, java.util.Arrays.copyOf(new byte[] { 0, 0, 12, 'A', 'B', 23 }, 40));
    bus.block(0, 2, 0x11, 1, 5, 7, new byte[2]);
    BCcnDevice dev = device("AHU", 2);
    dev.setPicType("12AB");
    dev.setApplicationVersion("2.3");
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("StatusDisplay", group);
    BCcnPicTable table = new BCcnPicTable();
    table.setTableType(0x11);
    table.setTableInstance(1);
    table.setTableNum(7);
    table.setTableName("STATUS");
    table.setTableBlockCount(6);
    group.add("STATUS", table);
    table.getPointList().setPointList(new com.tridium.ccn.components.BCcnPointEntry[] { point });
    // block 2, which holds the point's name, may only be read; block 5, its value, may be written
    com.tridium.ccn.components.BCcnByteList rights = new com.tridium.ccn.components.BCcnByteList();
    for (int b = 1; b <= 10; b++)
    {
      com.tridium.ccn.components.BCcnByteEntry e = new com.tridium.ccn.components.BCcnByteEntry();
      e.setIndex(b);
      e.setValue(b == 5 ? 3 : 1);
      rights.add("index7" + b, e);
    }
    dev.getTableAccessRights().add("STATUS7", rights);

    dev.doDownload(null, null);

    CcnControllers.Msg write = null;
    for (int i = 0; i < 100 && write == null; i++)
    {
      Thread.sleep(20);
      write = bus.received.stream().filter(m -> m.command == 12).findFirst().orElse(null);
    }
    assertNotNull(write);
    return write;
  }

  @Test
  void timeBroadcastWritesTimeAndDateToTheBroadcastAddress() throws Exception
  {
    net.doTimeBroadCasting();
    for (int i = 0; i < 100 && bus.received.stream().filter(m -> m.destAddr == 0xf1).count() < 2; i++) Thread.sleep(20);
    List<CcnControllers.Msg> sent = bus.received.stream().filter(m -> m.destAddr == 0xf1).toList();
    assertEquals(2, sent.size());
    assertEquals(12, sent.get(0).command);
    assertEquals(0xf1, sent.get(0).destBus);
    assertEquals(2, sent.get(0).data[2]);   // the time block
    assertEquals(3, sent.get(1).data[2]);   // the date block
  }

  @Test
  void tunnelRoutesARegisteredClientsMessageToTheBusAndItsAnswerBack() throws Exception
  {
    net.setElemAddress(1);
    platform.changeExtendedParams(false, false, (short)200, (byte)1, (byte)0, 9600);
    // the tunnel's sender waits this long for each packet's ack (routing table copies go to every
    // client, the station's own entry too)
    net.getTunnelHelper().setTunnelRxResponseTimeout(300);
    net.getTunnelHelper().setTunnelRxRetryCount(0);
    net.getTunnelHelper().tunnelStart(net);
    try (java.net.DatagramSocket client = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()))
    {
      client.setSoTimeout(3000);
      java.net.InetAddress local = java.net.InetAddress.getLoopbackAddress();
      // the client (CCN element 10, a station device) writes its address into the routing table
      byte[] route = new byte[29];
      byte[] head = { 1, 1, 0, 10, 0, 20, 0, 0, 12 };
      System.arraycopy(head, 0, route, 0, head.length);
      System.arraycopy("ROUTETAB".getBytes(), 0, route, 12, 8);
      System.arraycopy(local.getAddress(), 0, route, 20, 4);
      route[24] = (byte)(client.getLocalPort() >> 8);
      route[25] = (byte)client.getLocalPort();
      route[26] = 10;
      route[27] = 2;
      client.send(new java.net.DatagramPacket(route, route.length, local, 50005));
      Thread.sleep(300);
      // then reads block 1 of controller 0:2's device table through the tunnel
      byte[] read = { 2, 2, 0, 10, 0, 6, 7, 0, 11, (byte)0xff, (byte)0xff, 1, 0, 32, 1 };
      client.send(new java.net.DatagramPacket(read, read.length, local, 50005));
      byte[] answer = null;
      for (int i = 0; i < 20 && answer == null; i++)
      {
        java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[512], 512);
        client.receive(p);
        if (p.getPort() == 50006)   // the tunnel's sender waits for each packet's ack (command 2)
          client.send(new java.net.DatagramPacket(new byte[] { p.getData()[0], 0, 0, 0, 0, 1, 0, 0, 2, 0 }, 10, local, 50006));
        if (p.getLength() > 12 && p.getData()[8] == 6 && p.getData()[3] == 2)
          answer = java.util.Arrays.copyOf(p.getData(), p.getLength());
      }
      assertNotNull(answer);
      assertEquals(10, answer[1]);
      assertEquals("AHU_ONE", new String(answer, 9 + 5, 8).trim());
      CcnControllers.Msg sent = bus.received.stream().filter(m -> m.command == 11).findFirst().orElse(null);
      assertEquals(1, sent.srcAddr);
    }
    finally
    {
      net.getTunnelHelper().tunnelStop();
    }
  }

  @Test
  void savedTimeScheduleIsWrittenIntoTheFidTablesPeriodBlock() throws Exception
  {
    // a FID controller's time schedule table (0x503): seven periods of five bytes in block 2
    bus.block(0, 2, 0x503, 1, 2, 40, new byte[35]);
    BCcnDevice dev = device("FID", 2);
    dev.setPicType("203UC");
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("TimeSchedules", group);
    com.tridium.ccn.tables.BCcnFidTableWithTimeSchedule table = new com.tridium.ccn.tables.BCcnFidTableWithTimeSchedule();
    table.setTableType(0x503);
    table.setTableInstance(1);
    group.add("OCCPC01", table);
    com.tridium.ccn.components.BCcnPointEntry[] points = new com.tridium.ccn.components.BCcnPointEntry[21];
    for (int i = 0; i < 21; i++)
    {
      boolean days = i % 3 == 2;
      points[i] = new com.tridium.ccn.components.BCcnPointEntry(i, "P" + i, days ? 0 : 12, false, days ? 0x80 : 0, days ? 1 : 2,
        0, 0, 0, days ? "0" : "00:00", 2, i / 3 * 5 + (i % 3) * 2, 0, 0, "", 0, 0, "", 0, 0, 0, "", false, "");
    }
    table.getPointList().setPointList(points);

    com.tridium.ccn.components.BCcnTimeScheduleEntry[] periods = new com.tridium.ccn.components.BCcnTimeScheduleEntry[7];
    for (int p = 0; p < 7; p++)
      periods[p] = new com.tridium.ccn.components.BCcnTimeScheduleEntry(p == 0, false, false, false, p == 0, false, false, false,
        p == 0 ? "07:30" : "00:00", p == 0 ? "17:45" : "00:00", "Period" + (p + 1));
    table.doSaveTimeSchedule(new com.tridium.ccn.components.BCcnTimeScheduleList(periods));

    byte[] stored = bus.tables.get("0:2:1283:1:2");
    assertEquals(7, stored[3]);
    assertEquals(30, stored[4]);
    assertEquals(17, stored[5]);
    assertEquals(45, stored[6]);
    assertEquals((byte)0x88, stored[7]);   // Monday and Friday
    assertEquals("07:30", table.getTimeScheduleList().getTimeScheduleList()[0].getFrom());
  }

  @Test
  void savedTimeScheduleKeepsTheLastBytesOfThePeriodBlock() throws Exception
  {
    // period 7 ends the block: its to time and days are the block's last three bytes
    bus.block(0, 2, 0x503, 1, 2, 40, new byte[35]);
    BCcnDevice dev = device("FID", 2);
    dev.setPicType("203UC");
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("TimeSchedules", group);
    com.tridium.ccn.tables.BCcnFidTableWithTimeSchedule table = new com.tridium.ccn.tables.BCcnFidTableWithTimeSchedule();
    table.setTableType(0x503);
    table.setTableInstance(1);
    group.add("OCCPC01", table);
    com.tridium.ccn.components.BCcnPointEntry[] points = new com.tridium.ccn.components.BCcnPointEntry[21];
    for (int i = 0; i < 21; i++)
      points[i] = new com.tridium.ccn.components.BCcnPointEntry(i, "P" + i, i % 3 == 2 ? 0 : 12, false, 0, i % 3 == 2 ? 1 : 2,
        0, 0, 0, i % 3 == 2 ? "0" : "00:00", 2, i / 3 * 5 + (i % 3) * 2, 0, 0, "", 0, 0, "", 0, 0, 0, "", false, "");
    table.getPointList().setPointList(points);

    com.tridium.ccn.components.BCcnTimeScheduleEntry[] periods = new com.tridium.ccn.components.BCcnTimeScheduleEntry[7];
    for (int p = 0; p < 7; p++)
      periods[p] = new com.tridium.ccn.components.BCcnTimeScheduleEntry(false, false, false, false, false, p == 6, p == 6, false,
        p == 6 ? "08:00" : "00:00", p == 6 ? "12:15" : "00:00", "Period" + (p + 1));
    table.doSaveTimeSchedule(new com.tridium.ccn.components.BCcnTimeScheduleList(periods));

    byte[] stored = bus.tables.get("0:2:1283:1:2");
    assertEquals(12, stored[3 + 32]);
    assertEquals(15, stored[3 + 33]);
    assertEquals(0x06, stored[3 + 34]);   // Saturday and Sunday
  }

  @Test
  void forceablePointOfAFidTableIsAddedToTheTable() throws Exception
  {
    BCcnDevice dev = device("FID", 2);
    BCcnTableGroup group = new BCcnTableGroup();
    dev.getPoints().add("Setpoints", group);
    com.tridium.ccn.tables.BCcnFidTable table = new com.tridium.ccn.tables.BCcnFidTable();
    table.setTableType(0x502);
    table.setTableInstance(1);
    group.add("SETPT", table);
    com.tridium.ccn.components.BCcnPointEntry csp = new com.tridium.ccn.components.BCcnPointEntry(0, "CSP", 2, false, 1, 2, 0, 0, 0,
      "72.0", 2, 0, 0, 0, "40", 0, 0, "90", 0, 0, 5, "Cool setpoint", true, "");

    com.tridium.ccn.job.BCcnAddFidPointsJob job = new com.tridium.ccn.job.BCcnAddFidPointsJob(table,
      new com.tridium.ccn.components.BCcnPointList(new com.tridium.ccn.components.BCcnPointEntry[] { csp }));
    job.submit(null);
    assertTrue(job.join(5000));

    assertTrue(table.get("CSP") instanceof javax.baja.control.BNumericWritable, String.valueOf(table.get("CSP")));
    assertEquals(1, table.getPointCreateCount());
  }

  /** Keeps the alarms the station routes. */
  public static class BRecordingAlarmService extends BAlarmService
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRecordingAlarmService.class);
    public void doRouteAlarm(BAlarmRecord r) { routed.add(r); }
    final List<BAlarmRecord> routed = new CopyOnWriteArrayList<>();
  }

  @Test
  void alarmSentUnaskedIsRoutedAsTheDevicesAlarm() throws Exception
  {
    BRecordingAlarmService alarms = new BRecordingAlarmService();
    Sys.getStation().getServices().add("CcnTestAlarms", alarms);
    try
    {
      BCcnDevice dev = device("AHU", 2);
      byte[] alarm = new byte[49];
      alarm[0] = 1;                                                   // unacked alarm
      System.arraycopy("SAT     ".getBytes(), 0, alarm, 1, 8);         // point
      alarm[9] = 5;                                                   // air handler
      System.arraycopy("STATUS  ".getBytes(), 0, alarm, 12, 8);        // table
      ByteBuffer.wrap(alarm, 20, 4).putFloat(85.5f);
      bus.send(0, 2, 0, 0, 30, alarm);
      for (int i = 0; i < 100 && alarms.routed.isEmpty(); i++) Thread.sleep(20);

      assertEquals(1, alarms.routed.size());
      BAlarmRecord r = alarms.routed.get(0);
      assertEquals("AirHandler - SAT in STATUS", r.getAlarmData().get("alarmType").toString());
      assertEquals(dev.getNavOrd().toString(), r.getSource().get(0).toString());
    }
    finally
    {
      Sys.getStation().getServices().remove("CcnTestAlarms");
    }
  }

  @Test
  void alarmFromAControllerWithNoDeviceIsRoutedAsTheNetworksAlarm() throws Exception
  {
    BRecordingAlarmService alarms = new BRecordingAlarmService();
    Sys.getStation().getServices().add("CcnTestAlarms", alarms);
    try
    {
      byte[] alarm = new byte[49];
      alarm[0] = 1;
      System.arraycopy("SAT     ".getBytes(), 0, alarm, 1, 8);
      alarm[9] = 5;
      System.arraycopy("STATUS  ".getBytes(), 0, alarm, 12, 8);
      bus.send(0, 2, 0, 0, 30, alarm);
      for (int i = 0; i < 100 && alarms.routed.isEmpty(); i++) Thread.sleep(20);

      assertEquals(1, alarms.routed.size());
      assertEquals("AirHandler - SAT in STATUS", alarms.routed.get(0).getAlarmData().get("alarmType").toString());
    }
    finally
    {
      Sys.getStation().getServices().remove("CcnTestAlarms");
    }
  }
}
