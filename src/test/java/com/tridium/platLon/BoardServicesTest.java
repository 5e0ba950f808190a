package com.tridium.platLon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.tridium.platNdio.BNdioPlatformServiceQnx;

/**
 * The LON and ndio platform services (licence features lonworks and ndio, refused: the platform adds
 * neither) drive the controller's LON interface and IO processors through native libraries; this
 * host has no such board: the services are not valid here and opening the LON interface fails.
 */
class BoardServicesTest
{
  @Test void noBoardOnThisHost()
  {
    assertFalse(new BLonPlatformServiceNpsdk().isValidPlatform());
    assertFalse(new BLonPlatformServiceQnx().isValidPlatform());
    assertFalse(new BNdioPlatformServiceQnx().isValidPlatform());
    Exception e = assertThrows(Exception.class, () -> new BLonPlatformServiceNpsdk().driverInit("lon1"));
    assertEquals("Could not load lonnpsdk natives", e.getMessage());
  }
}
