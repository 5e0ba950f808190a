package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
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
    // a platform service whose stop fails with an Error (its native library is missing) stops no other one
    String first = run(home, "add /Services PlatformServices com.tridium.platform.BPlatformServiceContainer",
      "add /Services/PlatformServices Mstp com.tridium.platMstp.BBacnetMstpPlatformServiceNpsdk",
      "add /Services HistoryService javax.baja.history.BHistoryService",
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

  @Test
  void frozenPropertiesComeBackWithTheirSavedValues() throws Exception
  {
    File home = Files.createTempDirectory("restartFrozen").toFile();
    String ao = "/Drivers/EdgeIoNetwork/local/points/ao1";
    run(home, "add /Services EdgeIoPlatform com.tridium.platEdgeIo.BEdgeIoPlatformService",
      "add /Drivers EdgeIoNetwork com.tridium.edgeIo.BEdgeIoNetwork", "add /Drivers/EdgeIoNetwork/local/points ao1 javax.baja.control.BNumericWritable",
      "set " + ao + " proxyExt com.tridium.edgeIo.point.BEdgeIoAnalogProxyExt", "set " + ao + "/proxyExt pointId 769",
      "add /Services TagDictionaryService javax.baja.tagdictionary.BTagDictionaryService",
      "add /Services/TagDictionaryService D javax.baja.tagdictionary.BSmartTagDictionary",
      "add /Services/TagDictionaryService/D/tagRules r javax.baja.tagdictionary.BTagRule",
      "set /Services/TagDictionaryService/D/tagRules/r condition com.tridium.tagdictionary.condition.BAlways", "run / save");
    String second = run(home, "get " + ao + "/proxyExt pointId", "get /Services/TagDictionaryService/D/tagRules/r condition");
    assertTrue(second.contains("pointId = 769") && second.contains("condition = tagdictionary:Always"), second);
  }

  @Test
  void aStationHoldingAWebServletStartsAgain() throws Exception
  {
    File home = Files.createTempDirectory("restartServlet").toFile();
    // and one of the stand-in's own module (standin:ServletMount)
    run(home, "add /Services dbg com.tridium.mobile.util.BDebugFileServlet", "set /Services/dbg servletName dbgfiles",
      "add /Services mount standin.BServletMount", "set /Services/mount servletName mounted", "run / save");
    String second = run(home, "get /Services/dbg servletName", "get /Services/mount servletName");
    assertTrue(second.contains("servletName = dbgfiles") && second.contains("servletName = mounted"), second);
  }

  /** Save Station on the nav menu of a fox session saves the station the session reaches, never the session's proxies. */
  @Test
  void saveStationOnAFoxSessionSavesItsStation() throws Exception
  {
    int port, remotePort;
    try (ServerSocket s = new ServerSocket(0); ServerSocket r = new ServerSocket(0)) { port = s.getLocalPort(); remotePort = r.getLocalPort(); }
    // a session to the running station: its own save
    File home = Files.createTempDirectory("saveStation").toFile();
    run(home, "add /Services FoxService com.tridium.fox.sys.BFoxService", "set /Services/FoxService/foxPort port " + port,
      "add / Mill javax.baja.util.BFolder", "menu ip:localhost|fox:" + port + " commands.stationSave");
    assertTrue(run(home, "list /").contains("Mill property util:Folder"));
    // a session to a station of another process: that station saves itself
    File remoteHome = Files.createTempDirectory("saveRemote").toFile();
    Process remote = start(remoteHome, "add /Services FoxService com.tridium.fox.sys.BFoxService",
      "set /Services/FoxService/foxPort port " + remotePort, "add / Kiln javax.baja.util.BFolder", "run /Services/FoxService getListeningPort", "");
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(remote.getInputStream()));
      for (String line; (line = in.readLine()) != null && !line.startsWith("getListeningPort"); ) {}
      File local = Files.createTempDirectory("saveLocal").toFile();
      run(local, "menu ip:localhost|fox:" + remotePort + " commands.stationSave");
      assertFalse(new File(local, "config.bog").exists());
      assertTrue(new String(Files.readAllBytes(new File(remoteHome, "config.bog").toPath()), StandardCharsets.UTF_8).contains("Kiln"));
    }
    finally { remote.destroy(); }
  }

  /** The start program in a JVM of its own in the station home, the script's lines sent (its input left open). */
  private static Process start(File home, String... lines) throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-Dstation.home=" + home, "-cp", System.getProperty("java.class.path"), "standin.Station")
      .redirectErrorStream(true).start();
    p.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().flush();
    return p;
  }

  private static String run(File home, String... lines) throws Exception
  {
    Process p = start(home, lines);
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(0, p.exitValue(), out);
    return out;
  }
}
