package com.tridium.edgeIo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.edgeIo.datatypes.BEdgeIoDriverParams;
import com.tridium.edgeIo.datatypes.BEdgeIoPointDiscoverParams;
import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.edgeIo.messages.BEdgeIoMessageTypeEnum;
import com.tridium.edgeIo.messages.UpdateAnalog;
import com.tridium.edgeIo.messages.UpdateCount;
import com.tridium.edgeIo.point.BEdgeIoAnalogProxyExt;
import com.tridium.edgeIo.point.BEdgeIoDigitalProxyExt;
import com.tridium.edgeIo.point.BEdgeIoPulseInputProxyExt;
import com.tridium.edgeIo.point.BEdgeIoSetCountAction;
import com.tridium.edgeIo.point.BEdgeIoProxyExt;
import com.tridium.platEdgeIo.BEdgeIoPlatformService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BLong;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.util.BUnrestrictedFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The edge IO network under /Drivers, with the platform IO service stand-in under /Services played
 * by the test: its point description file and the frames the IO hardware sends.
 */
class EdgeIoNetworkTest
{
  BEdgeIoPlatformService io;
  BEdgeIoNetwork net;

  @BeforeEach
  void start()
  {
    io = new BEdgeIoPlatformService();
    Sys.getStation().getServices().add("EdgeIoPlatformTest", io);
    net = new BEdgeIoNetwork();
    Sys.getStation().getDrivers().add("EdgeIoTest", net);
  }

  @AfterEach
  void stop()
  {
    Sys.getStation().getDrivers().remove("EdgeIoTest");
    Sys.getStation().getServices().remove("EdgeIoPlatformTest");
  }

  @Test
  void discoveryListsThePointsOfTheDescriptionFile() throws Exception
  {
    io.pointDescriptionFile = ("{ \"points\" : ["
      + " { \"type\" : \"UI\", \"idx\" : \"1-2\", \"ids\" : \"201-202\", \"modes\" : \"voltageInput, pulseInput\" },"
      + " { \"type\" : \"DO\", \"idx\" : \"4\", \"ids\" : \"50a\", \"modes\" : \"dryContactOutput\" } ]}").getBytes(StandardCharsets.UTF_8);
    AtomicReference<BUnrestrictedFolder> found = new AtomicReference<>();
    Subscriber s = new Subscriber()
    {
      public void event(BComponentEvent e)
      {
        if (e.getId() == BComponentEvent.TOPIC_FIRED) found.set((BUnrestrictedFolder)e.getValue());
      }
    };
    s.subscribe(net.getLocal().getPoints());

    BJob job = (BJob)net.getLocal().getPoints().discover().get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.success, job.getJobState());

    assertNotNull(found.get());
    BEdgeIoPointDiscoverParams[] pts = found.get().getChildren(BEdgeIoPointDiscoverParams.class);
    assertArrayEquals(new int[] { 0x201, 0x202, 0x50a }, Arrays.stream(pts).mapToInt(BEdgeIoPointDiscoverParams::getPointId).toArray());
    assertArrayEquals(new String[] { "UI1", "UI2", "DO4" }, Arrays.stream(pts).map(BEdgeIoPointDiscoverParams::getPointLabel).toArray());
    assertEquals("voltageInput,pulseInput", pts[0].getPointDiscoverMode());
  }

  @Test
  void analogUpdateFromTheHardwareReachesItsPoint() throws Exception
  {
    BNumericPoint point = new BNumericPoint();
    BEdgeIoAnalogProxyExt ext = new BEdgeIoAnalogProxyExt();
    ext.set(BEdgeIoProxyExt.pointId, BInteger.make(0x203));
    ext.setPointMode(BDynamicEnum.make(BEdgeIoModeEnum.voltageInput));
    point.setProxyExt(ext);
    net.getLocal().getPoints().add("ai3", point);

    // the point's start configures it in the hardware: init analog, point id, mode
    byte[] init = null;
    for (byte[] w; init == null && (w = io.takeWritten(2000)) != null; ) if (w[0] == BEdgeIoMessageTypeEnum.INIT_ANALOG) init = w;
    assertArrayEquals(new byte[] { BEdgeIoMessageTypeEnum.INIT_ANALOG, 0x02, 0x03, (byte)BEdgeIoModeEnum.VOLTAGE_INPUT }, init);

    io.deliver(new UpdateAnalog(0x203, 21.5f).toByteArray());
    // another point's update does not reach it
    io.deliver(new UpdateAnalog(0x204, 99f).toByteArray());

    long end = System.currentTimeMillis() + 5000;
    while (point.getOut().getValue() != 21.5 && System.currentTimeMillis() < end) Thread.sleep(20);
    assertEquals(21.5, point.getOut().getValue());
    Thread.sleep(100);
    assertEquals(21.5, point.getOut().getValue());
    assertTrue(point.getOut().getStatus().isValid());
  }

  @Test
  void pointWithoutItsPointIdFaultsAndSendsNoInit() throws Exception
  {
    BNumericPoint point = new BNumericPoint();
    BEdgeIoAnalogProxyExt ext = new BEdgeIoAnalogProxyExt();
    ext.setPointMode(BDynamicEnum.make(BEdgeIoModeEnum.voltageInput));
    point.setProxyExt(ext);
    net.getLocal().getPoints().add("ai9", point);
    assertEquals("pointId is not defined", ext.getFaultCause());
    assertNull(written(BEdgeIoMessageTypeEnum.INIT_ANALOG));
  }

  /** The next frame the network wrote to the IO hardware that begins with the bytes given, or null. */
  byte[] written(int... start) throws InterruptedException
  {
    for (byte[] w; (w = io.takeWritten(2000)) != null; )
    {
      boolean match = w.length >= start.length;
      for (int i = 0; match && i < start.length; i++) match = (w[i] & 0xff) == start[i];
      if (match) return w;
    }
    return null;
  }

  @Test
  void driverParamsAreKeptAndSentToTheIoDriver() throws Exception
  {
    BEdgeIoDriverParams params = new BEdgeIoDriverParams();
    params.setPollDelay(300);
    params.setCommLossTimeout(60);
    params.setEnableCommLossDefaults(true);
    net.invoke(BEdgeIoNetwork.setDriverParam, params);
    assertEquals(60, net.getCommLossTimeout());
    assertTrue(net.getEnableCommLossDefaults());
    assertNotNull(written(BEdgeIoMessageTypeEnum.SET_DRIVER_PARAM, 1, 44));
  }

  @Test
  void outputWriteReachesTheHardware() throws Exception
  {
    BBooleanWritable relay = new BBooleanWritable();
    BEdgeIoDigitalProxyExt ext = new BEdgeIoDigitalProxyExt();
    ext.set(BEdgeIoProxyExt.pointId, BInteger.make(0x50a));
    ext.setPointMode(BDynamicEnum.make(BEdgeIoModeEnum.dryContactOutput));
    relay.setProxyExt(ext);
    net.getLocal().getPoints().add("do4", relay);
    relay.invoke(BBooleanWritable.set, BBoolean.TRUE);
    assertNotNull(written(BEdgeIoMessageTypeEnum.UPDATE_DIGITAL, 0x05, 0x0a, 1));
  }

  @Test
  void pulseInputCountsAndItsSetCountActionReachesTheHardware() throws Exception
  {
    BNumericPoint pulses = new BNumericPoint();
    BEdgeIoPulseInputProxyExt ext = new BEdgeIoPulseInputProxyExt();
    ext.set(BEdgeIoProxyExt.pointId, BInteger.make(0x201));
    ext.setPointMode(BDynamicEnum.make(BEdgeIoModeEnum.pulseInput));
    pulses.setProxyExt(ext);
    net.getLocal().getPoints().add("ui1", pulses);

    io.deliver(new UpdateCount(0x201, 42).toByteArray());
    for (int i = 0; i < 250 && ext.getTotal() != 42; i++) Thread.sleep(20);
    assertEquals(42, ext.getTotal());

    // the start gave the point its dynamic actions; the station runs one on the point
    BEdgeIoSetCountAction setCount = (BEdgeIoSetCountAction)pulses.get(BEdgeIoPulseInputProxyExt.SET_COUNT);
    setCount.invoke(pulses, BLong.make(100));
    assertEquals(100, ext.getTotal());
    assertNotNull(written(BEdgeIoMessageTypeEnum.UPDATE_COUNT, 0x02, 0x01));
  }

  @Test
  void stationSaveKeepsTheOutputsFallbackAsItsDefault() throws Exception
  {
    String home = System.getProperty("station.home");
    System.setProperty("station.home", java.nio.file.Files.createTempDirectory("edgeIoSave").toString());
    try
    {
      io.ioDefaultsFileWrite("[{\"PointId\":\"301\",\"DefaultValue\":0},{\"PointId\":\"302\",\"DefaultValue\":4.5}]".getBytes(StandardCharsets.UTF_8));
      BNumericWritable ao = new BNumericWritable();
      ao.setFallback(new BStatusNumeric(7.25));
      BEdgeIoAnalogProxyExt ext = new BEdgeIoAnalogProxyExt();
      ext.set(BEdgeIoProxyExt.pointId, BInteger.make(0x301));
      ext.setPointMode(BDynamicEnum.make(BEdgeIoModeEnum.voltageOutput));
      ao.setProxyExt(ext);
      net.getLocal().getPoints().add("ao1", ao);

      javax.baja.sys.Sys.getStation().save();   // the station's save, as the workbench's Save Station runs it
      // the output's fallback is its default; an entry with no point goes back to 0
      String saved = new String(io.ioDefaultsFileRead(), StandardCharsets.UTF_8).replace(" ", "");
      assertTrue(saved.contains("\"DefaultValue\":7.25"), saved);
      assertTrue(!saved.contains("4.5"), saved);
    }
    finally
    {
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }
}
