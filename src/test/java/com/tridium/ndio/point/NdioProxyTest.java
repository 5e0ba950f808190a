package com.tridium.ndio.point;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.NdioBoardDiscoveryTest;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.sys.BLong;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The proxies of a board (port 1, code 1: 8 universal inputs, 4 relay outputs) read and poll only
 * while the board is not in fault, and it faults with its unlicensed network; behind that check
 * the proxies' hardware layer reads and writes the processor's registers, which the test plays.
 */
class NdioProxyTest
{
  NdioBoardDiscoveryTest.Processors io;
  BNdioNetwork net;
  BNdioBoard board;

  @BeforeEach
  void start() throws Exception
  {
    NdioBoardDiscoveryTest.forgetPlatformService();
    io = new NdioBoardDiscoveryTest.Processors();
    io.ioType[0] = 1; io.configState[0] = 2; io.configCode[0] = 1;
    Sys.getStation().getServices().add("NdioPlatformTest", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("NdioPlatformTest").asComponent().add("Processors", io);
    net = new BNdioNetwork();
    Sys.getStation().getDrivers().add("NdioTest", net);
    board = new BNdioBoard();
    board.setIoPort(1);
    net.add("board1", board);
  }

  @AfterEach
  void stop() throws Exception
  {
    Sys.getStation().getDrivers().remove("NdioTest");
    Sys.getStation().getServices().remove("NdioPlatformTest");
    NdioBoardDiscoveryTest.forgetPlatformService();
  }

  <P extends BControlPoint> P point(String name, P point, BNdioProxyExt ext, int address)
  {
    ext.setAddress(address);
    point.setProxyExt(ext);
    board.getPoints().add(name, point);
    return point;
  }

  @Test
  void inputsReadAndOutputsWriteTheirRegistersAndAddressesAreChecked() throws Exception
  {
    BNdioBooleanInputProxyExt in = (BNdioBooleanInputProxyExt)point("in", new BBooleanPoint(), new BNdioBooleanInputProxyExt(), 2).getProxyExt();
    BNdioBooleanOutputProxyExt out = (BNdioBooleanOutputProxyExt)point("out", new BBooleanWritable(), new BNdioBooleanOutputProxyExt(), 3).getProxyExt();
    assertFalse(in.isConfigFault());
    assertFalse(in.pointSynchronized());                 // the network is down: no poll reads

    io.values.put("0:0:1", 1);                           // universal input 2: open contact
    assertFalse(in.readBooleanValue().getBoolean());
    io.values.put("0:0:1", 0);
    assertTrue(in.readBooleanValue().getBoolean());

    out.writeBooleanValue(true);                         // relay 3
    assertEquals(1, io.values.get("0:3:2"));
    io.values.put("0:1:0", 1);                           // the override switch (register 1) is off
    assertTrue(out.readBooleanValue().getBoolean());
    assertFalse(out.readBooleanValue().getStatus().isOverridden());
    io.values.put("0:1:0", 0);
    assertTrue(out.readBooleanValue().getStatus().isOverridden());

    // an address beyond the board's inputs, and two inputs at one address, are config faults
    BNdioProxyExt far = (BNdioProxyExt)point("far", new BBooleanPoint(), new BNdioBooleanInputProxyExt(), 9).getProxyExt();
    assertTrue(far.isConfigFault());
    BNdioProxyExt twin = (BNdioProxyExt)point("twin", new BBooleanPoint(), new BNdioBooleanInputProxyExt(), 2).getProxyExt();
    assertTrue(twin.isConfigFault());
    assertTrue(in.isConfigFault());
    assertFalse(out.isConfigFault());                    // another io type
    board.getPoints().remove("twin");
    assertFalse(in.isConfigFault());
  }

  @Test
  void pointInAFolderTakesItsProxy() throws Exception
  {
    BNdioPointFolder folder = new BNdioPointFolder();
    board.getPoints().add("folder", folder);
    BBooleanPoint p = new BBooleanPoint();
    p.setProxyExt(new BNdioBooleanInputProxyExt());
    folder.add("in", p);
    assertTrue(p.getProxyExt().isParentLegal(p));
  }

  @Test
  void voltageWriteToAnotherOutputTypeFails() throws Exception
  {
    // the analog outputs of a code 1 board are not of the voltage type: the write fails
    BNdioVoltageOutputProxyExt vo = (BNdioVoltageOutputProxyExt)point("vo", new BNumericWritable(), new BNdioVoltageOutputProxyExt(), 1).getProxyExt();
    assertThrows(Exception.class, () -> vo.writeFloatValue(5f));
    assertTrue(io.values.isEmpty());
  }

  @Test
  void counterAddsTheProcessorsCountDeltasToItsTotalWhichSetAndResetReplace() throws Exception
  {
    BNdioCounterInputProxyExt counter = (BNdioCounterInputProxyExt)point("count", new BNumericPoint(), new BNdioCounterInputProxyExt(), 4).getProxyExt();
    counter.invoke(BNdioCounterInputProxyExt.set, BLong.make(100));
    io.values.put("0:delta:3", 5);
    assertEquals(105.0, counter.readNumericValue().getValue());
    assertEquals(105, counter.getTotal());
    counter.invoke(BNdioCounterInputProxyExt.reset, null);
    assertEquals(0, counter.getTotal());
  }

  @Test
  void overrideAlarmIsAcknowledgedInTheAlarmService() throws Exception
  {
    BAlarmService alarms = new BAlarmService();
    Sys.getStation().getServices().add("NdioAlarmTest", alarms);
    try (AlarmDbConnection db = alarms.getAlarmDb().getDbConnection(null))
    {
      db.clearAllRecords(null);
      BNdioBooleanOutputProxyExt out = (BNdioBooleanOutputProxyExt)point("out", new BBooleanWritable(), new BNdioBooleanOutputProxyExt(), 1).getProxyExt();
      out.getHardwareOverride().setAlarmEnable(true);
      assertTrue(out.readBooleanValue().getStatus().isUnackedAlarm());   // the override switch is on
      Cursor<BAlarmRecord> c = db.scan();
      assertTrue(c.next());
      BAlarmRecord alarm = (BAlarmRecord)c.get().newCopy();
      assertFalse(alarm.isAcknowledged());
      assertTrue(out.getHardwareOverride().ackAlarm(alarm).getBoolean());
      assertTrue(db.getRecord(alarm.getUuid()).isAcknowledged());
      assertFalse(out.readBooleanValue().getStatus().isUnackedAlarm());
    }
    finally
    {
      Sys.getStation().getServices().remove("NdioAlarmTest");
    }
  }
}
