package com.tridium.platMstp;

import com.tridium.platform.BPlatformServiceContainer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.platSerial.qnx.BSerialPortPlatformServiceQnx;
import com.tridium.platSerial.qnx.BSerialPortQnx;

/**
 * Behind the licence check (feature mstp, refused: the platform adds no MSTP service), a trunk locks
 * its serial port through a lock file and shows the owner in the serial service; the driver calls
 * need the native MSTP driver, which this host does not have.
 */
class BBacnetMstpPlatformServiceTest
{
  private final File lockFile = new File(System.getProperty("java.io.tmpdir"), "niagara-ser77.owner");

  @AfterEach void cleanUp()
  {
    lockFile.delete();
    if (Sys.getStation().getServices().get("SerialPorts") != null) Sys.getStation().getServices().remove("SerialPorts");
  }

  @Test void locksTheSerialPortOnce() throws Exception
  {
    BSerialPortPlatformServiceQnx serial = new BSerialPortPlatformServiceQnx();
    BSerialPortQnx port = new BSerialPortQnx("/dev/ser77", 77);
    serial.add("COM77", port);
    Sys.getStation().getServices().add("SerialPorts", new BPlatformServiceContainer());   // a platform service goes in the container
    Sys.getStation().getServices().get("SerialPorts").asComponent().add("SerialPortService", serial);
    BBacnetMstpPlatformServiceNpsdk mstp = new BBacnetMstpPlatformServiceNpsdk();

    mstp.lockSerial("/dev/ser77");
    assertEquals("station:BacnetMstp", Files.readString(lockFile.toPath()));
    assertEquals("BacnetMstp", port.getOwner());
    assertThrows(PortDeniedException.class, () -> mstp.lockSerial("/dev/ser77"));

    mstp.unlockSerial("/dev/ser77");
    assertFalse(lockFile.exists());
    assertEquals("none", port.getOwner());
    assertThrows(PortDeniedException.class, () -> mstp.unlockSerial("/dev/ser77"));
  }

  @Test void driverNeedsItsNativeLibrary()
  {
    RuntimeException e = assertThrows(RuntimeException.class,
      () -> new BBacnetMstpPlatformServiceNpsdk().startDriver("/dev/mstp1", "/dev/ser77", 9, 1, 127, 1, null));
    assertTrue(e.getMessage().contains("mstp natives"), e.getMessage());
  }
}
