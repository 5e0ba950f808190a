/*
 * Drives a BNrioNetwork against a thread that plays an IO module on the far end of a serial port.
 * playModule records every request and answers those for address 3; an io status request gets the
 * data built by ioStatus, wrapped by frame. Tests add modules and points, then poll the recorded
 * requests through awaitRequest for the message the network should send, or poll point values fed
 * by ai1Raw and count1. Those fields and the request list are written by one thread and read by
 * the other.
 */
package com.tridium.nrio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.nrio.components.BIo34OutputDefaultValues;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.points.BNrioCounterInputProxyExt;
import com.tridium.nrio.types.BFixedWindowRateType;
import com.tridium.nrio.types.BRecalcRateAction;
import com.tridium.nrio.util.FirmwareUpgradeUtils;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.file.BDataFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.serial.SerialPorts;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The nrio network in the station (its licence is refused: it faults); behind that check the test
 * opens its comm to a scripted IO module at address 3 on the far end of the serial stand-in.
 */
class NrioNetworkTest implements NrioMessageConst
{
  BNrioNetwork net;
  SerialPorts.Line module;
  /**
   * CopyOnWriteArrayList lets the test thread iterate while the module thread appends.
   */
  final List<byte[]> requests = new CopyOnWriteArrayList<>();
  volatile int ai1Raw = 2047;
  volatile long count1;

  @BeforeEach
  void start() throws Exception
  {
    module = SerialPorts.far("nrioTest");
    Thread t = new Thread(this::playModule, "nrio module");
    t.setDaemon(true);
    t.start();
    net = new BNrioNetwork();
    net.getSerialPortConfig().setPortName("nrioTest");
    // A 300 ms timeout with no retries keeps requests to silent addresses short, since only
    // address 3 ever answers.
    net.setResponseTimeout(BRelTime.make(300));
    net.setRetryCount(0);
    Sys.getStation().getDrivers().add("NrioTest", net);
    assertTrue(net.isFatalFault());
    // Opens the comm even though the network is already in fatal fault.
    net.startComm();
  }

  @AfterEach
  void stop()
  {
    Sys.getStation().getDrivers().remove("NrioTest");
    module.close();
  }

  /** The module: answers its address only; a config gets an ok, an io status request the status. */
  void playModule()
  {
    try
    {
      InputStream in = module.getInputStream();
      OutputStream out = module.getOutputStream();
      // Each request is an address, a length, then that many more bytes. It is stored whole, with
      // its type at index 2, before the address filter, so tests can also see requests to other
      // addresses.
      while (true)
      {
        int address = in.read(), len = in.read();
        byte[] msg = new byte[len + 2];
        msg[0] = (byte)address;
        msg[1] = (byte)len;
        for (int i = 2; i < msg.length; i++) msg[i] = (byte)in.read();
        requests.add(msg);
        if (address != 3) continue;
        int type = msg[2];
        // Any type other than io status gets an ok reply with no data.
        out.write(frame(type == MSG_IO_STATUS ? ioStatus() : new byte[0], type));
      }
    }
    catch (Exception e)
    {
      // port closed
    }
  }

  /** The 16 module's status data: AI map, AI1..AI8, DI map, high speed DIs, 8 counts, marker. */
  byte[] ioStatus()
  {
    // 56 - 4 + 2 gives 54 bytes. AI1's raw value goes low byte first at 2 and 3, and input 1's
    // count low byte first at 20 to 23.
    byte[] d = new byte[56 - 4 + 2];
    d[2] = (byte)ai1Raw;
    d[3] = (byte)(ai1Raw >> 8);
    for (int i = 0; i < 4; i++) d[20 + i] = (byte)(count1 >> (8 * i));   // input 1's count
    d[52] = (byte)0xFF;
    d[53] = (byte)0xFF;
    return d;
  }

  /** A reply frame: start, length, transaction id, then the message (address 3, length, type, ok, data). */
  static byte[] frame(byte[] data, int type)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(2);
    // The frame length counts the transaction id plus the message's address, length, type and
    // status bytes (1 + 4), plus the data. The message's own length counts only type, status and
    // data.
    b.write(1 + 4 + data.length);
    b.write(0);
    b.write(3);
    b.write(2 + data.length);
    b.write(type);
    b.write(MESSAGE_STATUS_OK);
    b.write(data, 0, data.length);
    return b.toByteArray();
  }

  byte[] awaitRequest(int type) throws InterruptedException
  {
    return awaitRequest(type, -1);
  }

  /** The first request of the type whose first data byte is the one given (any when -1). */
  byte[] awaitRequest(int type, int data0) throws InterruptedException
  {
    // Polls up to 300 times at 10 ms, about 3 s, and returns null on timeout so assertNotNull
    // reports the missing request.
    for (int i = 0; i < 300; i++)
    {
      for (byte[] r : requests) if (r[2] == type && (data0 < 0 || r[4] == data0)) return r;
      Thread.sleep(10);
    }
    return null;
  }

  @Test
  void universalInputSendsItsConfigAndReadsTheModulesValue() throws Exception
  {
    BNrio16Module io = new BNrio16Module();
    io.setAddress(3);
    net.add("io3", io);
    BNumericPoint volts = new BNumericPoint();
    BNrioVoltageInputProxyExt ext = new BNrioVoltageInputProxyExt();
    ext.setInstance(1);
    volts.setProxyExt(ext);
    io.getPoints().add("volts", volts);

    byte[] config = awaitRequest(MSG_WR_CR_CONFIG);
    assertNotNull(config);
    assertEquals(3, config[0]);
    // Bytes from index 4 to the end of the config request are compared as a whole.
    assertArrayEquals(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(config, 4, config.length));

    // 2047 × 10 / 4095 ≈ 4.9988 is the raw reading as the point should show it.
    double expected = 2047 * 10.0 / 4095.0;
    long end = System.currentTimeMillis() + 5000;
    while (Math.abs(volts.getOut().getValue() - expected) > 1e-3 && System.currentTimeMillis() < end) Thread.sleep(20);
    assertEquals(expected, volts.getOut().getValue(), 1e-3);
    assertTrue(volts.getOut().getStatus().isValid());
  }

  @Test
  void relayOutputWritesTheModulesOutputImage() throws Exception
  {
    BNrio16Module io = new BNrio16Module();
    io.setAddress(3);
    net.add("io3", io);
    BBooleanWritable relay = new BBooleanWritable();
    BNrioRelayOutputProxyExt ext = new BNrioRelayOutputProxyExt();
    ext.setInstance(2);
    relay.setProxyExt(ext);
    io.getPoints().add("relay2", relay);

    relay.invoke(BBooleanWritable.set, BBoolean.TRUE);
    byte[] write = awaitRequest(MSG_WR_DO_DATA, 0x02);
    assertNotNull(write);
    assertEquals(3, write[0]);
  }

  @Test
  void dualDeviceWinksItsOutputUntilCancelled() throws Exception
  {
    BNrioDualDevice io = new BNrioDualDevice();
    io.setInt(BNrioDualDevice.address, 3);
    io.setInt(BNrioDualDevice.winkOutput, 3);
    net.add("dual", io);
    io.invoke(BNrioDualDevice.winkDevice, null);
    assertNotNull(awaitRequest(MSG_WR_DO_DATA, 0x04));
    // Dropping the wink's requests makes the next wait match only a write sent after the cancel.
    requests.clear();
    io.invoke(BNrioDualDevice.winkCancel, null);
    assertNotNull(awaitRequest(MSG_WR_DO_DATA, 0x00));
  }

  @Test
  void secondaryModuleTakesThePrimarysIdentityAndFailsWithIt() throws Exception
  {
    BNrio34Module io = new BNrio34Module();
    io.setAddress(3);
    io.setUid(BBlob.make(new byte[] { 1, 2, 3, 4, 5, 6 }));
    io.setAvailableVersion("2.14");
    net.add("io34", io);
    BNrio34SecModule sec = io.getIo34Sec();
    // The secondary takes its uid and available version from the primary without being set itself.
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, sec.getUid().copyBytes());
    assertEquals("2.14", sec.getAvailableVersion());

    sec.pingFail("no answer");
    // A ping failure on the secondary brings the primary down.
    assertTrue(io.isDown());
  }

  @Test
  void outputDefaultsAreWrittenForBothHalvesOfTheModule() throws Exception
  {
    BNrio34Module io = new BNrio34Module();
    io.setAddress(3);
    net.add("io34", io);
    io.getOutputDefaults().setBoolean(BIo34OutputDefaultValues.do2, true);    // primary's relay 2
    io.getOutputDefaults().setBoolean(BIo34OutputDefaultValues.do6, true);    // secondary's relay 1
    byte[] pri = null, sec = null;
    // Scans up to 300 times, sleeping 10 ms in the update step, until default-map writes for both
    // halves are seen. The two halves are told apart by byte 8.
    for (int i = 0; i < 300 && (pri == null || sec == null); i++, Thread.sleep(10))
      for (byte[] r : requests) if (r[2] == MSG_WR_IO_DEFAULT_MAP) { if (r[8] == 0x02) pri = r; else if (r[8] == 0x01) sec = r; }
    assertNotNull(pri);
    assertNotNull(sec);
  }

  @Test
  void recalculateRateActionTurnsTheCountsIntoARate() throws Exception
  {
    BNrio16Module io = new BNrio16Module();
    io.setAddress(3);
    net.add("io3", io);
    BNumericPoint flow = new BNumericPoint();
    BNrioCounterInputProxyExt ext = new BNrioCounterInputProxyExt();
    ext.setInstance(1);
    ext.set(BNrioCounterInputProxyExt.outputSelect, com.tridium.nrio.enums.BNrio16CounterSelectEnum.rate);
    BFixedWindowRateType window = new BFixedWindowRateType();
    window.setInterval(BRelTime.make(0));                 // no timer: the action alone recalculates
    ext.set(BNrioCounterInputProxyExt.rateCalc, window);
    flow.setProxyExt(ext);
    io.getPoints().add("flow", flow);
    BRecalcRateAction recalc = new BRecalcRateAction();
    flow.add("recalc", recalc);

    // a dynamic action: the station runs it on the point that holds it
    recalc.invoke(flow, null);                           // the first window starts here
    // the module counts 30 pulses once its first status (count 0) has been taken
    for (int i = 0; i < 500 && requests.stream().filter(r -> r[2] == MSG_IO_STATUS).count() < 2; i++) Thread.sleep(20);
    // The count changes only after the second status request, so the total grows from 0 to 30
    // inside the window that the first action started.
    count1 = 30;
    for (int i = 0; i < 500 && ext.getTotal() < 30; i++) Thread.sleep(20);
    assertEquals(30, ext.getTotal());
    recalc.invoke(flow, null);
    // The second action closes the window, and the 30 counts in it give a rate of 30.0.
    assertEquals(30.0, flow.getOut().getValue());

    // only a counter input's point recalculates
    BNumericPoint other = new BNumericPoint();
    io.getPoints().add("other", other);
    assertThrows(IllegalArgumentException.class, () -> recalc.invoke(other, null));
  }

  @Test
  void firmwareUpgradeWritesTheImagesBlocks() throws Exception
  {
    BNrio16Module io = new BNrio16Module();
    io.setAddress(3);
    net.add("io3", io);
    java.io.File hex = java.io.File.createTempFile("nrio", ".hex");
    hex.deleteOnExit();
    // two data records at 0xC000 and an end record
    java.nio.file.Files.writeString(hex.toPath(), ":04C000000102030432\n:04C00400050607081E\n:00000001FF\n");
    // A true result and the installed version "upgraded" are checked first. The download requests
    // are then either already recorded or arrive within awaitRequest's wait.
    assertTrue(FirmwareUpgradeUtils.upgradeFirmware(net, io, new BDataFile(new BLocalFileStore(hex)), null));
    assertEquals("upgraded", io.getInstalledVersion());
    assertNotNull(awaitRequest(MSG_WR_CODE_DNLD_START));
    byte[] data = awaitRequest(MSG_WR_CODE_DNLD_DATA);
    assertNotNull(data);
    assertNotNull(awaitRequest(MSG_WR_CODE_DNLD_STOP));
  }
}
