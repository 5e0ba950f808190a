package com.tridium.platSerial.qnx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.serial.PortDeniedException;

import org.junit.jupiter.api.Test;

/**
 * The QNX serial service finds its ports as /dev/ser* devices and locks them with owner files in
 * /dev/shmem: this host has neither, so no port is found and a lock is refused, leaving the port free.
 */
class BSerialPortQnxTest
{
  @Test void noPortsAndNoLocksOnThisHost()
  {
    BSerialPortPlatformServiceQnx svc = new BSerialPortPlatformServiceQnx();
    svc.checkPropertiesLoaded();
    assertEquals(0, svc.getPortNames().length);

    BSerialPortQnx port = new BSerialPortQnx("/dev/ser1", 1);
    assertEquals("none", port.getOwner());
    assertThrows(PortDeniedException.class, () -> port.lock("Test"));
    assertEquals("none", port.getOwner());
    assertThrows(PortDeniedException.class, port::unlock);
  }
}
