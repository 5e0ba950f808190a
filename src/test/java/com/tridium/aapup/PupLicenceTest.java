package com.tridium.aapup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Station;

/** The station script adds the network: its licence feature is refused, so it faults and stays down. */
class PupLicenceTest
{
  @Test
  void networkFaultsUnlicensedAndStaysDown() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    for (String line : Files.readAllLines(Path.of("examples/aapup-licence.txt"))) st.run(line);
    String out = buf.toString();
    assertTrue(out.contains("faultCause = unlicensed: tridium:aapup is not licensed"), out);
    assertTrue(out.lines().filter(l -> l.equals("status = fault")).count() == 2, out);
    assertTrue(out.contains("isCommActive -> false"), out);
    assertTrue(out.contains("status = fault,down"), out);
  }
}
