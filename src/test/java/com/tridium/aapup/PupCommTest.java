/*
 * Runs the network's serial communication end to end against scripted peers on a named port:
 * device discovery over an address range, a single point read, polling that starts and stops with
 * subscription, and the timeout when no peer answers. Each test builds a fresh network and a fresh
 * set of peers in startComm and tears both down in stopComm, so no requests or devices carry over
 * between tests.
 */
package com.tridium.aapup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig;
import com.tridium.aapup.job.BPupDiscoverDevicesJob;
import com.tridium.aapup.job.BPupDiscoveryDevice;
import com.tridium.aapup.messages.PupReadAttributeMessage;
import com.tridium.aapup.point.BPupNumericProxyExt;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.job.BJobState;
import javax.baja.sys.BRelTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check (which refuses the network at start, see PupLicenceTest): the network's
 * comm runs over the serial stand-in, with scripted peers at the far end of the port.
 */
class PupCommTest
{
  BPupNetwork net;
  PupPeers peers;

  @BeforeEach
  void startComm() throws Exception
  {
    net = new BPupNetwork();
    net.getSerialPortConfig().setPortName("pupCommTest");
    // One 300 ms timeout with no retries means a silent address costs about 300 ms; the timing
    // bounds in the timeout test rest on these two settings.
    net.setResponseTimeout(BRelTime.make(300));
    net.setRetryCount(0);
    // The peers must use the same port name as the network's serial config above, or no request
    // reaches them.
    peers = new PupPeers("pupCommTest");
    net.startComm();
    net.initializeTimerTickets();
  }

  @AfterEach
  void stopComm() throws Exception
  {
    net.stopComm();
    peers.close();
  }

  /** A controller: acks a hello, answers CM and CT, has no TP attribute (a slave). */
  static int[] controller(PupPeers.Request r, int cm, int ct)
  {
    if (r.command == 4) return PupPeers.ack(0, 0);
    if (r.command != 1) return null;
    switch (PupPeers.attribute(r))
    {
      case "CM": return PupPeers.numeric("CM", 255, cm);
      case "CT": return PupPeers.numeric("CT", 255, ct);
      // Any attribute besides CM and CT, TP included, gets this fixed reply, which discovery must
      // read as a slave for the peer-type assertion below.
      default: return new int[] { 0x80, 0xFC, 0xFF };
    }
  }

  @Test
  void discoveryOverAnAddressRangeListsBothAnsweringPeers() throws Exception
  {
    peers.peer(2, r -> controller(r, 7, 12));
    peers.peer(5, r -> controller(r, 3, 40));
    BPupDeviceDiscoveryConfig cfg = new BPupDeviceDiscoveryConfig();
    // Addresses 1, 3, 4 and 6 have no peer, so each costs one 300 ms timeout, about 1.2 s in all,
    // well inside the 10 s join.
    cfg.setStartAddress(1);
    cfg.setStopAddress(6);

    BPupDiscoverDevicesJob job = (BPupDiscoverDevicesJob)net.submitDeviceDiscoveryJob(cfg).get();
    assertTrue(job.join(10000));

    assertEquals(BJobState.success, job.getJobState());
    assertEquals(100, job.getProgress());
    // The assertions expect the learned devices in unit order, 2 before 5.
    BPupDiscoveryDevice[] found = job.getLearnedDevices().getChildren(BPupDiscoveryDevice.class);
    assertEquals(2, found.length);
    assertEquals(2, found[0].getUnitNumber());
    assertEquals(7, found[0].getManufacturer());
    assertEquals(12, found[0].getControllerType());
    assertEquals(5, found[1].getUnitNumber());
    assertEquals(40, found[1].getControllerType());
    assertEquals("slave", found[1].getPeerType().getTag());
  }

  @Test
  void pointReadDecodesTheNumericResponseIntoTheProxyPoint()
  {
    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(5);
    net.add("Unit5", dev);
    BNumericPoint point = new BNumericPoint();
    BPupNumericProxyExt proxy = new BPupNumericProxyExt();
    proxy.setChannel(0x0100);
    proxy.setAttribute("CV");
    point.setProxyExt(proxy);
    dev.getPoints().add("Temp", point);
    // The script answers only when the first two data bytes are 0 and 1, which is channel 0x0100
    // low byte first; it returns type 224 with the raw bits of 21.5f.
    peers.peer(5, r -> r.command == 1 && PupPeers.attribute(r).equals("CV") && r.data[0] == 0 && r.data[1] == 1
      ? PupPeers.numeric("CV", 224, Float.floatToIntBits(21.5f)) : null);

    proxy.poll();

    assertEquals(21.5, point.getOut().getValue(), 1e-9);
    assertTrue(point.getOut().getStatus().isOk(), point.getOut().toString());
    assertEquals(224, proxy.getAttributeType());
    assertEquals("21.5", proxy.getAttributeValue());
  }

  @Test
  void aSubscribedPointIsPolledAtItsPollFrequency() throws Exception
  {
    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(5);
    net.add("Unit5", dev);
    BNumericPoint point = new BNumericPoint();
    BPupNumericProxyExt proxy = new BPupNumericProxyExt();
    proxy.setChannel(0x0100);
    proxy.setAttribute("CV");
    proxy.setPollFrequency(BPollFrequency.fast);
    point.setProxyExt(proxy);
    dev.getPoints().add("Temp", point);
    peers.peer(5, r -> PupPeers.numeric("CV", 255, 7));
    // With no subscriber yet, 300 ms must pass without a single request: adding the point does not
    // start polling.
    Thread.sleep(300);
    assertTrue(peers.requests.isEmpty());

    proxy.readSubscribed(null);   // as the framework does when the point gets its first subscriber
    // Waits at most 200 × 10 ms = 2 s for a second request, which shows the poll repeats rather
    // than reading once.
    for (int i = 0; i < 200 && peers.requests.size() < 2; i++) Thread.sleep(10);
    // Unsubscribing before the asserts stops the polling, so the request count no longer changes.
    proxy.readUnsubscribed(null);

    assertEquals(7, point.getOut().getValue(), 1e-9);
    assertTrue(peers.requests.size() >= 2);
  }

  @Test
  void aPeerThatNeverAnswersEndsInTheResponseTimeout()
  {
    long t0 = System.currentTimeMillis();
    // Unit 9 has no peer, so the synchronous send returns null once the response timeout runs out.
    assertNull(net.sendSync(new PupReadAttributeMessage(9, 0xFF00, "ID")));
    long waited = System.currentTimeMillis() - t0;
    assertTrue(waited >= 300 && waited < 3000, "waited " + waited + " ms");

    BPupDevice dev = new BPupDevice();
    dev.setUnitNumber(9);
    net.add("Unit9", dev);
    BNumericPoint point = new BNumericPoint();
    BPupNumericProxyExt proxy = new BPupNumericProxyExt();
    proxy.setChannel(0x0100);
    proxy.setAttribute("CV");
    point.setProxyExt(proxy);
    dev.getPoints().add("Temp", point);
    proxy.poll();
    // A silent device faults only its point, with cause "No Response"; the next assertion checks
    // that the network itself does not go into fatal fault.
    assertEquals("No Response", proxy.getFaultCause());
    assertTrue(point.getOut().getStatus().isFault());
    assertFalse(net.isFatalFault());
  }
}
