/*
 * Runs the workstation network's event jobs against a BacnetPeer on a free UDP port holding two
 * event entries, with a fresh peer and network for each test. The device copies the peer's
 * services-supported string. That string decides whether the event information job uses service
 * choice 29 or falls back to 3. Each job's results are its BString children. One test puts the
 * network in the station to see the unlicensed fault.
 */
package com.tridium.bacnetOws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.status.BStatus;
import javax.baja.sys.BString;

import com.tridium.bacnet.asn.NAlarmSummary;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BacnetPeer;

/**
 * The workstation network faults unlicensed; behind the check its event jobs ask a device (a
 * stand-in device over UDP on this machine) for its event information, falling back to the alarm
 * summary, and for its enrollment summary.
 */
class OwsEventJobsTest
{
  BacnetPeer peer;
  BBacnetOwsNetwork net;
  BBacnetDevice device;
  static final BBacnetObjectIdentifier DEV = BBacnetObjectIdentifier.make(8, 1001);

  @BeforeEach
  void start() throws Exception
  {
    peer = BacnetPeer.start(0);
    // Two entries, for objects 0:1 and 0:2; their values 100 and 200 lie on either side of the
    // priority limit 150 used in the enrollment test.
    peer.addEvent("0:1", 3, "011", 5, 100, 10);
    peer.addEvent("0:2", 0, "111", 5, 200, 10);
    net = new BBacnetOwsNetwork();
    device = new BBacnetDevice();
    device.setObjectId(DEV);
    device.setAddress(new BBacnetAddress("local", peer.getPort()));
    // Copying the peer's string makes the device advertise what the peer answers; the first test
    // later rewrites it.
    device.setServicesSupported(peer.servicesSupported);
    net.add("dev", device);
  }

  @AfterEach
  void stop() { peer.close(); }

  @Test
  void eventInformationIsReadAndHandedToTheServerElseTheAlarmSummary() throws Exception
  {
    BGetEventInfoConfig cfg = new BGetEventInfoConfig();
    cfg.setObjectId(DEV);
    BGetEventInformationJob job = new BGetEventInformationJob(net, cfg);
    job.run(null);
    assertEquals(29, job.getServiceChoice());
    assertEquals(2, job.getChildren(BString.class).length);
    // Both entries are also handed to the network server's event handler as summaries.
    assertEquals(2, net.getServer().getEventHandler().getSummaries().size());

    // Setting the 40th character to 0 clears one bit of the services supported, and the job then
    // takes the alarm summary path, service choice 3.
    device.setServicesSupported(peer.servicesSupported.substring(0, 39) + "0");
    job = new BGetEventInformationJob(net, cfg);
    job.run(null);
    assertEquals(3, job.getServiceChoice());
    BString[] alarms = job.getChildren(BString.class);
    assertEquals(1, alarms.length);
    // Only object 0:1 comes back in the alarm summary; fromJob turns the stored string into
    // readable text.
    assertTrue(NAlarmSummary.fromJob(alarms[0].getString()).startsWith("object 0:1, alarm state 3"), alarms[0].getString());
  }

  @Test
  void enrollmentSummaryKeepsThePriorityRange() throws Exception
  {
    BGetESummConfig cfg = new BGetESummConfig();
    cfg.setDeviceAddress(new BBacnetAddress("local", peer.getPort()));
    // Only the maximum priority is set, to 150, which leaves out the entry at 200.
    cfg.getPriority().setInt(com.tridium.bacnet.datatypes.BPriorityFilter.maxPriority, 150, null);
    BGetEnrollmentSummaryJob job = new BGetEnrollmentSummaryJob(net, cfg);
    job.run(null);
    BString[] found = job.getChildren(BString.class);
    assertEquals(1, found.length);
    // The one result is object 0:1, its fields joined by commas.
    assertTrue(found[0].getString().startsWith("0:1,5,3,100,10"), found[0].getString());
  }

  @Test
  void networkFaultsUnlicensedAndSubmitsNoJob() throws Exception
  {
    Sys.getStation().getDrivers().add("owsNet", net);
    try
    {
      assertEquals(BStatus.fault, net.getStatus());
      assertTrue(net.getFaultCause().toLowerCase().contains("unlicensed"), net.getFaultCause());
      // Without a license the submit returns null.
      assertNull(net.doSubmitDeviceManagerJob(new BGetEventInfoConfig(), null));
    }
    finally
    {
      Sys.getStation().getDrivers().remove("owsNet");
    }
  }
}
