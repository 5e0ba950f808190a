/*
 * Checks that a download and a config write each write 10804 to the device's nviInUse and write 0
 * back when they end. A config write nested inside a download leaves the mark in place until the
 * download ends.
 */
package com.tridium.lonHoneywell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.lonworks.BNetworkVariable;

import org.junit.jupiter.api.Test;

/** A vendor device is marked in use (nviInUse 10804) while a download or config write runs. */
class InUseDeviceTest
{
  /**
   * Gives doPing a body that reports success, so the test device can be built.
   */
  static class Device extends BHoneywellInUseDevice
  {
    public void doPing() { pingOk(); }
  }

  @Test
  void downloadMarksInUseAndAConfigWriteDuringItLeavesTheMark()
  {
    Device d = new Device();
    BNetworkVariable nv = new BNetworkVariable();
    // nviInUse must exist with its inUse field at 0 before any begin call.
    nv.setLonInt("inUse", 0, null);
    d.add("nviInUse", nv);

    d.beginDownload();
    assertEquals(10804, d.getInUseNumber());
    d.beginConfigWrite();
    // Ending the nested config write must not clear the mark the download still needs.
    d.endConfigWrite();
    assertEquals(10804, d.getInUseNumber());
    d.endDownload();
    assertEquals(0, d.getInUseNumber());

    d.beginConfigWrite();
    assertEquals(10804, d.getInUseNumber());
    d.endConfigWrite();
    assertEquals(0, d.getInUseNumber());
  }
}
