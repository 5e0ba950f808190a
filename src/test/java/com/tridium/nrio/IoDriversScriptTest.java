package com.tridium.nrio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The station script of the I/O drivers: the licensed networks fault as unlicensed and stay down
 * (their comm never opens); the ndio network converts to nrio; the edge IO network runs on the
 * platform IO service and discovers.
 */
class IoDriversScriptTest
{
  @Test
  void licensedNetworksFaultAndStayDownWhileEdgeIoRuns() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    boolean hadPlatformServices = Sys.getStation().getServices().get("PlatformServices") != null;
    try
    {
      for (String line : Files.readAllLines(Path.of("examples/io-drivers.txt"))) st.run(line);
    }
    finally
    {
      // the script's networks and platform service leave the shared station
      for (String name : new String[] { "AceNetwork", "NdioNetwork", "NrioNetwork", "EdgeIoNetwork" })
        if (Sys.getStation().getDrivers().get(name) != null) Sys.getStation().getDrivers().remove(name);
      if (Sys.getStation().getServices().get("EdgeIoPlatform") != null) Sys.getStation().getServices().remove("EdgeIoPlatform");
      if (hadPlatformServices) Sys.getStation().getServices().get("PlatformServices").asComponent().remove("NdioBoards");
      else Sys.getStation().getServices().remove("PlatformServices");
    }
    String out = buf.toString();
    assertTrue(out.contains("faultCause = unlicensed: tridium:ace is not licensed"), out);
    assertTrue(out.contains("faultCause = unlicensed: tridium:ndio is not licensed"), out);
    assertTrue(out.contains("faultCause = unlicensed: tridium:nrio is not licensed"), out);
    assertTrue(out.contains("isCommActive -> false"), out);
    assertTrue(out.contains("status = fault,down"), out);
    assertTrue(out.lines().anyMatch(l -> l.equals("status = ok")), out);
    assertTrue(out.contains("jobState = success"), out);
    // the ndio network converted to nrio: its board's voltage input is an nrio one on the same instance
    assertTrue(out.contains("instance = 2"), out);
  }
}
