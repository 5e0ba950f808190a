package com.tridium.ccn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The station script adds the network: its licence feature is refused, so it faults and stays down,
 * its comm never starts, and a device discovery job submitted to it fails.
 */
class CcnLicenceTest
{
  @Test
  void networkFaultsUnlicensedAndStaysDown() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    for (String line : Files.readAllLines(Path.of("examples/ccn-licence.txt"))) st.run(line);
    String out = buf.toString();
    assertTrue(out.contains("faultCause = unlicensed: Tridium:ccnl is not licensed"), out);
    assertTrue(out.contains("status = fault"), out);
    assertTrue(out.contains("isCommActive -> false"), out);
    assertTrue(out.contains("getPortName -> COM2\ncommPort = COM3\ngetPortName -> COM3"), out);
    String ord = out.lines().filter(l -> l.startsWith("submitDeviceDiscoveryJob -> ")).findFirst().orElseThrow().substring(28);
    BJob job = (BJob)BOrd.make(ord).get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.failed, job.getJobState());
    assertEquals(0, out.lines().filter(l -> l.startsWith("error")).count(), out);
  }
}
