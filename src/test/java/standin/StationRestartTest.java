package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start program run twice in one station home, each run in a JVM of its own, as a user runs it:
 * the second run boots the station the first one saved.
 */
class StationRestartTest
{
  @Test
  void historyRecordsOfTheFirstRunAreThereOnTheSecond() throws Exception
  {
    File home = Files.createTempDirectory("restartHistory").toFile();
    String first = run(home, "add /Services HistoryService javax.baja.history.BHistoryService",
      "add / Fan javax.baja.control.BBooleanWritable", "add /Fan history javax.baja.history.ext.BBooleanCovHistoryExt",
      "set /Fan/history enabled true", "set /Fan/fallback value true", "history /station/Fan", "run / save");
    String second = run(home, "history /station/Fan");
    assertTrue(first.contains("\n  20"), first);
    for (String line : first.split("\n"))
      if (line.startsWith("  20")) assertTrue(second.contains(line), first + second);
  }

  @Test
  void aStationWhoseFacetsHoldAnOrdComesBack() throws Exception
  {
    File home = Files.createTempDirectory("restartFacets").toFile();
    String alarm = "/Drivers/AxisNet/Cam1/events/Motion/Alarm";
    run(home, "add /Drivers AxisNet com.tridium.naxisVideo.BAxisVideoNetwork",
      "add /Drivers/AxisNet Cam1 com.tridium.naxisVideo.BAxisVideoCamera",
      "add /Drivers/AxisNet/Cam1/events Motion javax.baja.control.BBooleanPoint",
      "add /Drivers/AxisNet/Cam1/events/Motion Alarm javax.baja.alarm.ext.BAlarmSourceExt",
      "add " + alarm + " VideoParams com.tridium.videoDriver.alarm.BVideoAlarmExtParameters", "run / save");
    String second = run(home, "get " + alarm + " metaData");
    assertTrue(second.contains("metaData = {cameraOrd=station:|slot:/Drivers/AxisNet/Cam1, cameraHandleOrd="), second);
  }

  private static String run(File home, String... lines) throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-Dstation.home=" + home, "-cp", System.getProperty("java.class.path"), "standin.Station")
      .redirectErrorStream(true).start();
    try (OutputStream o = p.getOutputStream()) { o.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)); }
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(0, p.exitValue(), out);
    return out;
  }
}
