package com.tridium.workbench.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * Job monitoring: the job monitor finds the workbench's fox session to the station (its own, on a
 * free port), and the job service manager shown on the session's job service lists the station's
 * jobs with their state.
 */
class BJobServiceManagerTest
{
  @AfterEach
  void tearDown()
  {
    Sys.getStation().getServices().remove("jobMonFox");
    Sys.getStation().getServices().remove("jobMonHierarchies");
  }

  @Test
  void theMonitorListsTheStationsJobsOverTheSession() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    Station st = new Station(new PrintStream(buf, true));
    for (String line : new String[] {
      "add /Services jobMonHierarchies javax.baja.hierarchy.BHierarchyService",
      "add /Services/jobMonHierarchies Site javax.baja.hierarchy.BHierarchy",
      "invoke /Services/jobMonHierarchies/Site createCache",
      "add /Services jobMonFox com.tridium.fox.sys.BFoxService",
      "set /Services/jobMonFox/foxPort port " + port,
      "wb ip:localhost|fox:" + port + "|station:|slot:/Services/JobService " + BJobServiceManager.class.getName() + " wait:2" })
      st.run(line);
    String out = buf.toString();
    assertTrue(out.contains("Label \"station:|slot:/Services/JobService\""), out);
    assertTrue(out.contains("JobBar\n") && out.contains("Label \"hierarchycachingjob success"), out);
  }
}
