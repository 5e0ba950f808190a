package com.tridium.nrio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.serial.SerialPorts;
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
  final List<byte[]> requests = new CopyOnWriteArrayList<>();
  volatile int ai1Raw = 2047;

  @BeforeEach
  void start() throws Exception
  {
    module = SerialPorts.far("nrioTest");
    Thread t = new Thread(this::playModule, "nrio module");
    t.setDaemon(true);
    t.start();
    net = new BNrioNetwork();
    net.getSerialPortConfig().setPortName("nrioTest");
    net.setResponseTimeout(BRelTime.make(300));
    net.setRetryCount(0);
    Sys.getStation().getDrivers().add("NrioTest", net);
    assertTrue(net.isFatalFault());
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
    byte[] d = new byte[56 - 4 + 2];
    d[2] = (byte)ai1Raw;
    d[3] = (byte)(ai1Raw >> 8);
    d[52] = (byte)0xFF;
    d[53] = (byte)0xFF;
    return d;
  }

  /** A reply frame: start, length, transaction id, then the message (address 3, length, type, ok, data). */
  static byte[] frame(byte[] data, int type)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(2);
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
    for (int i = 0; i < 300; i++)
    {
      for (byte[] r : requests) if (r[2] == type) return r;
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
    assertArrayEquals(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(config, 4, config.length));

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
    byte[] write = null;
    for (int i = 0; i < 300 && write == null; i++)
    {
      for (byte[] r : requests) if (r[2] == MSG_WR_DO_DATA && r[4] == 0x02) write = r;
      Thread.sleep(10);
    }
    assertNotNull(write);
    assertEquals(3, write[0]);
  }
}
