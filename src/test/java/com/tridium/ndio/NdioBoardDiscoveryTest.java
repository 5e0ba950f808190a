package com.tridium.ndio;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ndio.learn.BNdioBoardDiscoveryJob;
import com.tridium.ndio.learn.BNdioBoardEntry;
import com.tridium.ndio.learn.BNdioPointDiscoveryJob;
import com.tridium.ndio.learn.BNdioPointEntry;
import com.tridium.platNdio.BNdioPlatformService;
import com.tridium.platform.qnx.BSystemPlatformServiceQnx;
import com.tridium.sys.station.Station;

import java.util.Arrays;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmService;
import javax.baja.job.BJobState;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ndio network in the station (its licence is refused: it faults); behind that check its board
 * discovery job scans the processor slots of the platform's IO-board service, which the test plays.
 */
public class NdioBoardDiscoveryTest
{
  /** The IO processors: a slot is active when its io type is set and its config state is above 1. */
  public static class Processors extends BNdioPlatformService
  {
    public final int[] ioType = new int[8], configState = new int[8], configCode = new int[8];
    final boolean[] notOk = new boolean[8];
    public final java.util.Map<String, Integer> values = new java.util.concurrent.ConcurrentHashMap<>();

    protected void initialize() {}
    protected void shutdown() {}
    public boolean isDaemonOk() { return true; }
    public long getInitTicks() { return 0; }
    public long getHeartbeatTicks() { return 0; }
    public void setKeepAliveInterval(long interval) {}
    public void keepAlive() {}
    public boolean isProcessorOk(int addr) { return ioType[addr] != 0 && !notOk[addr]; }
    public int readIoType(int addr) { return ioType[addr]; }
    public int readIoConfigState(int addr) { return configState[addr]; }
    public int readUIType(int addr, int uiIndex) { return 0; }
    public void writeUIType(int addr, int uiIndex, int subtype) {}
    public int readValue(int addr, int type, int index) { return values.getOrDefault(addr + ":" + type + ":" + index, 0); }
    public int readOutValue(int addr, int type, int index) { return 0; }
    public void writeValue(int addr, int type, int index, int value) { values.put(addr + ":" + type + ":" + index, value); }
    public long readUICount(int addr, int index) { return 0; }
    public long readUICountDelta(int addr, int index) { return values.getOrDefault(addr + ":delta:" + index, 0); }
    public long getFirstReadTicks(int addr) { return 0; }
    public int getErrorFlags(int addr) { return 0; }
    public int readConfigCode(int addr) { return configCode[addr]; }
    public void writeConfigCode(int addr, int value) {}
    public int getFirmwareIntfNum(int addr) { return 1; }
    public int getFirmwareBuildNum(int addr) { return 1; }
    public long getSuccessTicks(int addr) { return 0; }
    public boolean isProcessorCalibrated(int addr) { return true; }
  }

  Processors io;
  BNdioNetwork net;

  /**
   * The network keeps the first platform service it finds for the life of the process (a station
   * has one); tests that each bring their own forget the last one.
   */
  public static void forgetPlatformService() throws Exception
  {
    java.lang.reflect.Field f = BNdioNetwork.class.getDeclaredField("platSvc");
    f.setAccessible(true);
    f.set(null, null);
  }

  @BeforeEach
  void start() throws Exception
  {
    forgetPlatformService();
    io = new Processors();
    Sys.getStation().getServices().add("NdioPlatformTest", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("NdioPlatformTest").asComponent().add("Processors", io);
    net = new BNdioNetwork();
    Sys.getStation().getDrivers().add("NdioTest", net);
    assertTrue(net.getStatus().isFault());
  }

  @AfterEach
  void stop() throws Exception
  {
    Sys.getStation().getDrivers().remove("NdioTest");
    Sys.getStation().getServices().remove("NdioPlatformTest");
    forgetPlatformService();
  }

  @Test
  void discoveryListsTheActiveBoards() throws Exception
  {
    io.ioType[2] = 1; io.configState[2] = 2;      // a board on slot 2
    io.ioType[6] = 1; io.configState[6] = 3;      // and one on slot 6
    io.ioType[4] = 1; io.configState[4] = 1;      // slot 4 answers but is not configured
    BNdioBoardDiscoveryJob job = (BNdioBoardDiscoveryJob)net.submitDiscoveryJob().get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.success, job.getJobState());
    BNdioBoardEntry[] boards = job.getChildren(BNdioBoardEntry.class);
    assertArrayEquals(new String[] { "s2", "s6" }, Arrays.stream(boards).map(BNdioBoardEntry::getName).toArray());
    assertEquals(100, job.getProgress());
  }

  @Test
  void boardTakesItsProcessorsIoAndPingsIt() throws Exception
  {
    io.ioType[0] = 1; io.configState[0] = 2; io.configCode[0] = 1;   // port 1's processor, a board of code 1
    BNdioBoard board = new BNdioBoard();
    board.setIoPort(1);
    net.add("board1", board);
    assertEquals(8, board.getUiCount());
    assertEquals(4, board.getBoCount());
    assertEquals(4, board.getAoCount());
    assertEquals("1", board.getConfigCode());
    assertEquals("1.1", board.getFirmwareVersion());

    // behind the network's licence check: the board's IO reaches its processor's registers
    io.values.put("0:0:2", 1234);
    assertEquals(1234, board.readValue(0, 3));
    board.writeValue(3, 2, 1);
    assertEquals(1, io.values.get("0:3:1"));

    board.doPing();
    assertTrue(!board.isDown());
    io.notOk[0] = true;                          // the processor is not ok: the board asks for a reboot
    board.doPing();
    assertTrue(board.isDown());
    assertTrue(board.getRebootConditionMet());
  }

  @Test
  void pointDiscoveryListsTheBoardsInputsAndOutputs() throws Exception
  {
    io.ioType[0] = 1; io.configState[0] = 2; io.configCode[0] = 1;
    BNdioBoard board = new BNdioBoard();
    board.setIoPort(1);
    net.add("board1", board);
    BNdioPointDiscoveryJob job = (BNdioPointDiscoveryJob)board.getPoints().submitDiscoveryJob().get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.success, job.getJobState());
    String[] names = Arrays.stream(job.getChildren(BNdioPointEntry.class)).map(BNdioPointEntry::getName).toArray(String[]::new);
    assertEquals(16, names.length);
    assertEquals("universalInput1", names[0]);
    assertEquals("booleanOutput4", names[11]);
    assertEquals("analogOutput4", names[15]);
  }

  @Test
  void failingBoardWithItsRebootConditionSavesTheStationAndAsksARebootTooManyDisableTheNetwork() throws Exception
  {
    Sys.getStation().getServices().get("NdioPlatformTest").asComponent().add("NdioSystemPlatformTest", new BSystemPlatformServiceQnx());
    BAlarmService alarms = new BAlarmService();
    Sys.getStation().getServices().add("NdioAlarmTest", alarms);
    try (AlarmDbConnection db = alarms.getAlarmDb().getDbConnection(null))
    {
      db.clearAllRecords(null);
      io.ioType[0] = 1; io.configState[0] = 2; io.configCode[0] = 1; io.notOk[0] = true;
      BNdioBoard board = new BNdioBoard();
      board.setIoPort(1);
      net.add("board1", board);
      board.doPing();                                  // the processor is not ok: reboot condition met
      java.io.File saved = new java.io.File(Sys.getStationHome(), "config.bog");
      long savedBefore = saved.lastModified();
      int asked = Station.getShutdownRequests();

      BNdioPingMonitor monitor = (BNdioPingMonitor)net.getMonitor();
      monitor.pingFail(board);                         // the first reboot of its period: an alert
      assertTrue(net.getEnabled());
      assertTrue(board.getStatus().isUnackedAlarm());
      assertTrue(db.scan().next());

      // a monitor whose period already holds two of its three reboots disables the network
      BNdioPingMonitor second = new BNdioPingMonitor();
      net.set(BNdioNetwork.monitor, second);
      second.setRebootPeriodStart(BAbsTime.now());
      second.setRebootPeriodCount(2);
      second.pingFail(board);
      assertTrue(!net.getEnabled());

      // the platform service saves the station and asks the host for the reboot after 3 seconds
      for (int i = 0; i < 100 && Station.getShutdownRequests() < asked + 2; i++) Thread.sleep(100);
      assertEquals(asked + 2, Station.getShutdownRequests());
      assertTrue(saved.lastModified() > savedBefore);
      assertEquals(1, monitor.getTotalRebootRequests());
    }
    finally
    {
      Sys.getStation().getServices().get("NdioPlatformTest").asComponent().remove("NdioSystemPlatformTest");
      Sys.getStation().getServices().remove("NdioAlarmTest");
    }
  }
}
