package com.tridium.aapup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.datatypes.BDownloadRegionParams;
import com.tridium.aapup.datatypes.BPupPointDiscoveryConfig;
import com.tridium.aapup.datatypes.BPupRegionRecord;
import com.tridium.aapup.enums.BPingMessageSelectionEnum;
import com.tridium.aapup.enums.BPupPeerTypeEnum;
import com.tridium.aapup.job.BPupDiscoverPointsJob;
import com.tridium.aapup.job.BPupDiscoveryPoint;
import com.tridium.aapup.job.BPupDownloadRegionJob;
import com.tridium.aapup.job.BPupLearnRegionsJob;
import com.tridium.aapup.point.BPupNumericProxyExt;
import com.tridium.aapup.point.BPupStringProxyExt;

import java.util.function.BooleanSupplier;

import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.job.BJobState;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BBlob;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Behind the licence check: a device's jobs over the network's comm, with a scripted peer. */
class PupDeviceTest
{
  BPupNetwork net;
  PupPeers peers;
  BPupDevice dev;

  @BeforeEach
  void startComm() throws Exception
  {
    net = new BPupNetwork();
    net.setUnitNumber(1);
    net.getSerialPortConfig().setPortName("pupDeviceTest");
    net.setResponseTimeout(BRelTime.make(300));
    net.setRetryCount(0);
    peers = new PupPeers("pupDeviceTest");
    net.startComm();
    net.initializeTimerTickets();
    dev = new BPupDevice();
    dev.setUnitNumber(5);
    net.add("Unit5", dev);
  }

  @AfterEach
  void stopComm() throws Exception
  {
    net.stopComm();
    peers.close();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
  }

  @Test
  void pingByHelloIsOkAndNoAnswerMarksTheDeviceDown()
  {
    dev.setPingMessageType(BPingMessageSelectionEnum.sayHelloMessage);
    peers.peer(5, r -> r.command == 4 ? PupPeers.ack(0, 0) : null);
    dev.doPing();
    assertFalse(dev.isDown());
    assertTrue(dev.getHealth().getHealthy());

    peers.peer(5, r -> null);
    dev.doPing();
    assertTrue(dev.isDown());
    assertEquals("No Response", dev.getHealth().getLastFailCause());
    assertTrue(dev.getStatus().isDown());
  }

  @Test
  void readDeviceValuesReadsTypeManufacturerSerialAndPeerType() throws Exception
  {
    peers.peer(5, r -> {
      if (r.command != 1) return null;
      switch (PupPeers.attribute(r))
      {
        case "CT": return PupPeers.numeric("CT", 255, 120);
        case "CM": return PupPeers.numeric("CM", 255, 7);
        case "SN": return r.data[1] == (byte)0xFF ? PupPeers.numeric("SN", 255, 0x8123) : null;
        case "TP": return PupPeers.numeric("TP", 255, 1);
        default: return null;
      }
    });
    dev.doReadDeviceValues();
    waitFor(() -> dev.getPeerType() == BPupPeerTypeEnum.fullAdminRoundRobin);

    assertEquals(120, dev.getControllerType());
    assertEquals(7, dev.getManufacturer());
    assertEquals(0x123, dev.getSerialNumber());
    assertEquals(BPupPeerTypeEnum.fullAdminRoundRobin, dev.getPeerType());
    assertEquals("Unknown, manuf:7 code:120", dev.getControllerDescription());
  }

  @Test
  void timeSyncIsBroadcastWithTheHolidayFlag() throws Exception
  {
    net.getHoliday().setValue(true);
    net.doSyncTime();
    PupPeers.Request r = peers.awaitRequest(0);
    assertNotNull(r);
    assertEquals(0xFFFF, r.unit);
    assertEquals(7, r.data.length);
    assertEquals(0x80, r.data[3] & 0x80);
  }

  @Test
  void pointDiscoveryListsTheChannelsAndTheirAttributes() throws Exception
  {
    peers.peer(5, r -> {
      if (r.command == 35)
      {
        int index = (r.data[0] & 0xFF) | (r.data[1] << 8);
        int value = index == 0 ? 2 : 0x0100;
        return new int[] { 0x88, index, 0, value & 0xFF, value >> 8 };
      }
      if (r.command != 1) return null;
      String attr = PupPeers.attribute(r);
      if (attr.equals("ON")) return text("ON", "Supply Temp");
      boolean next = (r.data[3] & 0x80) != 0;
      if (attr.equals("  ") && !next) return new int[] { 0x82, 'C' | 0x80, 'V', 224, 0, 0, 0xAC, 0x41 };
      if (attr.equals("CV") && next) return new int[] { 0x82, 'S', 'P' | 0x80, 255, 20, 0, 0, 0 };
      return new int[] { 0x80, 0xFC, 0xFF };
    });

    BPupDiscoverPointsJob job = (BPupDiscoverPointsJob)dev.submitPointDiscoveryJob(new BPupPointDiscoveryConfig()).get();
    assertTrue(job.join(10000));

    assertEquals(BJobState.success, job.getJobState());
    BPupDiscoveryPoint[] points = job.getLearnedPoints().getChildren(BPupDiscoveryPoint.class);
    assertEquals(1, points.length);
    assertEquals(0x0100, points[0].getChannel());
    assertEquals("CV", points[0].getAttribute());
    assertEquals("Supply Temp", points[0].getChannelDescription());
    assertEquals("SupTem", points[0].getPrefix());
    BPupDiscoveryPoint[] next = points[0].getChildren(BPupDiscoveryPoint.class);
    assertEquals(1, next.length);
    assertEquals("SP", next[0].getAttribute());
    assertEquals("20", next[0].getAttributeValue());
  }

  static int[] text(String attr, String text)
  {
    int[] r = new int[3 + text.length()];
    r[0] = 0x83;
    r[1] = attr.charAt(0) | 0x80;
    r[2] = attr.charAt(1) | 0x80;
    for (int i = 0; i < text.length(); i++) r[3 + i] = text.charAt(i);
    return r;
  }

  @Test
  void learnRegionsReadsEachRegionRecord() throws Exception
  {
    peers.peer(5, r -> r.command == 4 ? PupPeers.ack(2, 0) : null);
    peers.peer(0x8000, r -> {
      if (r.command != 8) return null;
      int n = r.data[1];
      String name = n == 0 ? "MAIN" : "AUX";
      int[] a = new int[8 + name.length()];
      int[] head = { 0x87, 0x00, 0x04, n, 0x84, 0x00, 0x10, name.length() };
      System.arraycopy(head, 0, a, 0, head.length);
      for (int i = 0; i < name.length(); i++) a[8 + i] = name.charAt(i);
      return a;
    });

    BPupLearnRegionsJob job = (BPupLearnRegionsJob)dev.submitLearnRegionsJob(BInteger.make(5)).get();
    assertTrue(job.join(10000));

    assertEquals(BJobState.success, job.getJobState());
    BPupRegionRecord[] regions = job.getLearnedRegions().getChildren(BPupRegionRecord.class);
    assertEquals(2, regions.length);
    assertEquals("MAIN", regions[0].getRegionName());
    assertEquals(1, regions[1].getRegionNumber());
    assertEquals(4, regions[1].getRegionType());
    assertTrue(regions[1].getRegionLock());
    assertEquals(0x1000, regions[1].getRegionSize());
    assertEquals(0x400, regions[1].getAvailableBufferSize());
  }

  @Test
  void downloadCreatesTheRegionWritesItInChunksAndUnlocksIt() throws Exception
  {
    byte[] program = "0123456789".getBytes();
    byte[] written = new byte[program.length];
    peers.peer(0x8000, r -> {
      switch (r.command)
      {
        case 4: return PupPeers.ack(0, 0);
        case 7: return new int[] { 0x87, 8, 0, 3, r.data[0], r.data[1], r.data[2], 0 };
        case 6:
          System.arraycopy(r.data, 3, written, (r.data[1] & 0xFF) | (r.data[2] << 8), r.data.length - 3);
          return PupPeers.ack(0, 0);
        default: return null;
      }
    });
    peers.peer(5, r -> r.command == 29 && r.data[0] == 3 && r.data[1] == 0 ? PupPeers.ack(0, 0) : null);
    BDownloadRegionParams params = new BDownloadRegionParams();
    params.setRegionName("  PROGRAM1X ");
    params.setSplBlob(BBlob.make(program));

    BPupDownloadRegionJob job = (BPupDownloadRegionJob)dev.submitDownloadSplJob(params).get();
    assertTrue(job.join(10000));

    assertEquals(BJobState.success, job.getJobState());
    PupPeers.Request create = peers.awaitRequest(7);
    assertEquals("PROGRAM1", new String(create.data, 4, create.data[3]));
    assertEquals(3, peers.requests.stream().filter(r -> r.command == 6).count());
    assertEquals("0123456789", new String(written));
  }

  @Test
  void freeAndUnlockRegionSendTheRegionWithTheirFlag() throws Exception
  {
    peers.peer(5, r -> r.command == 29 ? PupPeers.ack(0, 0) : null);
    dev.doFreeRegion(BInteger.make(3));
    dev.doUnlockRegion(BInteger.make(4));
    waitFor(() -> peers.requests.size() >= 2);

    assertEquals(29, peers.requests.get(0).command);
    assertEquals(3, peers.requests.get(0).data[0]);
    assertEquals(1, peers.requests.get(0).data[1]);
    assertEquals(4, peers.requests.get(1).data[0]);
    assertEquals(0, peers.requests.get(1).data[1]);
  }

  @Test
  void forceWriteSendsTheWritableValueAsItsAttributeType() throws Exception
  {
    BNumericWritable point = new BNumericWritable();
    BPupNumericProxyExt proxy = new BPupNumericProxyExt();
    proxy.setChannel(0x0200);
    proxy.setAttribute("SP");
    proxy.setAttributeType(224);
    point.setProxyExt(proxy);
    dev.getPoints().add("Setpoint", point);
    point.setFallback(new BStatusNumeric(12.5));
    point.doExecute();
    peers.peer(5, r -> r.command == 2 ? PupPeers.ack(0, 0) : null);

    proxy.doForceWrite();
    PupPeers.Request w = peers.awaitRequest(2);

    assertNotNull(w);
    assertEquals("SP", "" + (char)w.data[2] + (char)w.data[3]);
    int bits = (w.data[4] & 0xFF) | (w.data[5] & 0xFF) << 8 | (w.data[6] & 0xFF) << 16 | (w.data[7] & 0xFF) << 24;
    assertEquals(12.5f, Float.intBitsToFloat(bits));
    waitFor(() -> !proxy.getStatus().isFault() && proxy.getFaultCause().isEmpty());
    assertEquals("", proxy.getFaultCause());
  }

  @Test
  void stringWriteSendsTextThatDiffersFromTheLastRead() throws Exception
  {
    BStringWritable point = new BStringWritable();
    BPupStringProxyExt proxy = new BPupStringProxyExt();
    proxy.setChannel(0x0300);
    proxy.setAttribute("ON");
    point.setProxyExt(proxy);
    dev.getPoints().add("Name", point);
    peers.peer(5, r -> r.command == 1 ? text("ON", "Pump") : r.command == 30 ? PupPeers.ack(0, 0) : null);
    proxy.poll();
    point.setFallback(new BStatusString("Boiler"));
    point.doExecute();

    proxy.doForceWrite();
    PupPeers.Request w = peers.awaitRequest(30);

    assertNotNull(w);
    assertEquals("Boiler", new String(w.data, 4, w.data.length - 4));
  }
}
