/*
 * Runs the station script in examples/aapup-licence.txt line by line and captures everything it
 * prints. Its output must show the network refused its licence feature, with two plain fault
 * statuses and comm inactive. The network must end up as fault,down. The device discovery job
 * whose ord the script prints must finish as failed.
 */
package com.tridium.aapup;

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
 * and a device discovery job submitted to it fails.
 */
class PupLicenceTest
{
  @Test
  void networkFaultsUnlicensedAndStaysDown() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The print stream flushes automatically, so buf holds every line by the time the script loop
    // ends.
    Station st = new Station(new PrintStream(buf, true));
    for (String line : Files.readAllLines(Path.of("examples/aapup-licence.txt"))) st.run(line);
    String out = buf.toString();
    assertTrue(out.contains("faultCause = unlicensed: tridium:aapup is not licensed"), out);
    assertTrue(out.lines().filter(l -> l.equals("status = fault")).count() == 2, out);
    assertTrue(out.contains("isCommActive -> false"), out);
    assertTrue(out.contains("status = fault,down"), out);
    // 28 is the length of the "submitDeviceDiscoveryJob -> " prefix; what follows it is the job's
    // ord, resolved to the job itself.
    String ord = out.lines().filter(l -> l.startsWith("submitDeviceDiscoveryJob -> ")).findFirst().orElseThrow().substring(28);
    BJob job = (BJob)BOrd.make(ord).get();
    assertTrue(job.join(5000));
    assertEquals(BJobState.failed, job.getJobState());
  }
}
