package com.tridium.ndio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ndio.learn.BNdioBoardDiscoveryJob;
import com.tridium.ndio.learn.BNdioBoardEntry;
import com.tridium.platNdio.BNdioPlatformService;

import java.util.Arrays;

import javax.baja.job.BJobState;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ndio network in the station (its licence is refused: it faults); behind that check its board
 * discovery job scans the processor slots of the platform's IO-board service, which the test plays.
 */
class NdioBoardDiscoveryTest
{
  /** The IO processors: a slot is active when its io type is set and its config state is above 1. */
  static class Processors extends BNdioPlatformService
  {
    final int[] ioType = new int[8], configState = new int[8];

    protected void initialize() {}
    protected void shutdown() {}
    public boolean isDaemonOk() { return true; }
    public long getInitTicks() { return 0; }
    public long getHeartbeatTicks() { return 0; }
    public void setKeepAliveInterval(long interval) {}
    public void keepAlive() {}
    public boolean isProcessorOk(int addr) { return ioType[addr] != 0; }
    public int readIoType(int addr) { return ioType[addr]; }
    public int readIoConfigState(int addr) { return configState[addr]; }
    public int readUIType(int addr, int uiIndex) { return 0; }
    public void writeUIType(int addr, int uiIndex, int subtype) {}
    public int readValue(int addr, int type, int index) { return 0; }
    public int readOutValue(int addr, int type, int index) { return 0; }
    public void writeValue(int addr, int type, int index, int value) {}
    public long readUICount(int addr, int index) { return 0; }
    public long readUICountDelta(int addr, int index) { return 0; }
    public long getFirstReadTicks(int addr) { return 0; }
    public int getErrorFlags(int addr) { return 0; }
    public int readConfigCode(int addr) { return 0; }
    public void writeConfigCode(int addr, int value) {}
    public int getFirmwareIntfNum(int addr) { return 1; }
    public int getFirmwareBuildNum(int addr) { return 1; }
    public long getSuccessTicks(int addr) { return 0; }
    public boolean isProcessorCalibrated(int addr) { return true; }
  }

  Processors io;
  BNdioNetwork net;

  @BeforeEach
  void start()
  {
    io = new Processors();
    Sys.getStation().getServices().add("NdioPlatformTest", io);
    net = new BNdioNetwork();
    Sys.getStation().getDrivers().add("NdioTest", net);
    assertTrue(net.getStatus().isFault());
  }

  @AfterEach
  void stop()
  {
    Sys.getStation().getDrivers().remove("NdioTest");
    Sys.getStation().getServices().remove("NdioPlatformTest");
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
}
