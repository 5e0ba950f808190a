package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.software.BFileCopyStep;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.provisioningNiagara.time.BSetTimeJobStep;
import com.tridium.provisioningNiagara.ui.BTogglePane;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobBuilder;
import com.tridium.provisioningNiagara.ui.time.BSetTimeStepDialog;
import com.tridium.util.CompUtil;

import javax.baja.backup.BBackupService;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.firewall.BServerPort;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.platform.security.BSystemPassphraseChangeRequest;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Provisioning of the stations in a station network. A platform daemon stand-in (standin.PlatformDaemon)
 * on localhost hosts "ProvA", whose station runs; "ProvB" points at ports where nothing listens.
 * This test's station serves fox on a free port, so ProvA's fox connection and station output come
 * back to it. A network mounted under the running station meets the licence check and faults; the
 * jobs run on a network kept out of the running tree (behind the check), its stations started one
 * by one.
 */
class ProvisioningNetworkJobTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    home = Files.createTempDirectory("provisioning");
    System.setProperty("station.home", home.resolve("supervisor").toString());
    Files.createDirectories(home.resolve("supervisor"));
  }

  @AfterEach
  void tearDown() throws Exception
  {
    for (String name : new String[] { "provTestNet", "provTestLicence" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    for (String name : new String[] { "provTestFox", "provTestBackup", "provTestBatch" })
      if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
    if (fox != null) fox.disconnect();
    if (daemon != null) daemon.stop();
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
    try (Stream<Path> files = Files.walk(home)) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
  }

  /** Mounted under the running station, the network and the provisioning extension meet the licence check. */
  @Test
  void theLicenceCheckFaultsTheNetworkAndItsProvisioning() throws Exception
  {
    Sys.getStation().getServices().add("provTestBatch", new BBatchJobService());
    BNiagaraNetwork net = network();
    net.add("ProvA", station(1, 1));
    Sys.getStation().add("provTestLicence", net);

    assertTrue(net.isFatalFault());
    assertTrue(net.getFaultCause().contains("tridium:niagaraDriver is not licensed"), net.getFaultCause());
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)net.get("ProvisioningNwExt");
    assertTrue(ext.getStatus().isFault());
    assertTrue(ext.getFaultCause().contains("tridium:provisioning is not licensed"), ext.getFaultCause());

    BNiagaraStation station = (BNiagaraStation)net.get("ProvA");
    BPlatformConnection platform = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    assertTrue(platform.getStatus().isFault());
    assertTrue(platform.getFaultCause().startsWith("Network extension fault: unlicensed"), platform.getFaultCause());
    assertNull(platform.getDaemonSession());
    BBackupStationExt backup = (BBackupStationExt)station.getMixIn(BBackupStationExt.TYPE);
    assertTrue(backup.getStatus().isFault());
  }

  /**
   * Behind the check: a job of two steps (copy a file, back the station up) on two stations. The
   * reachable station takes both; the other fails its connection check; the job log says so.
   */
  @Test
  void aJobCopiesAFileAndBacksUpEachStation() throws Exception
  {
    int foxPort = startStations();
    Files.write(home.resolve("supervisor/hello.txt"), "hello stations".getBytes(StandardCharsets.UTF_8));
    BProvisioningNiagaraNetworkExt ext = mountBehindTheCheck(foxPort);

    BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "ProvA", "ProvB" });
    job.addStep(new BFileCopyStep((BIFile)BOrd.make("file:^hello.txt").get(), new FilePath("^config")));
    job.addStep(new BProvisioningBackupStep());
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    job.join(120000);

    assertEquals(BJobState.failed, job.getJobState());
    StringBuilder log = new StringBuilder();
    for (JobLogItem i : job.log().getItems()) log.append(i.getIdString(null)).append(' ').append(i.getMessagePattern()).append('\n');
    String text = log.toString();
    assertTrue(text.contains("success FileCopyStep.display on ProvA: success"), text);
    assertTrue(text.contains("success ProvisioningBackupStep on ProvA: success"), text);
    assertTrue(text.contains("failed Provisioning.error.securityCheckFailed"), text);
    assertTrue(text.contains("failed FileCopyStep.display on ProvB: failed"), text);

    Path copied = home.resolve("daemon/niagara_user/stations/ProvA/shared/config/hello.txt");
    assertEquals("hello stations", new String(Files.readAllBytes(copied), StandardCharsets.UTF_8));
    boolean written = false;
    for (BJobStage stage : job.getStages())
      for (BJobStep step : stage.getStepArray())
        for (BJobStepDetails d : step.getJobStepDetails())
          for (JobLogItem i : d.log().getItems())
            written |= i.getMessagePattern().startsWith("ProvisioningBackupStep.backupFileWritten");
    assertTrue(written, "no backup file written");
    try (Stream<Path> files = Files.walk(home))
    {
      assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("backup_ProvA_.*\\.dist")), "no backup of ProvA");
    }
    assertFalse(ext.getStatus().isFault(), ext.getFaultCause());
  }

  /** The station's output, read from its platform, comes back over the provisioning fox channel. */
  @Test
  void theStationOutputComesBackOverFox() throws Exception
  {
    int foxPort = startStations();
    mountBehindTheCheck(foxPort);

    fox = BFoxSession.open(new BIpHost("localhost"), foxPort, false);
    BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)fox.getConnection().getChannels()
      .get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
    StringBuilder out = new StringBuilder();
    try (InputStream in = channel.getStationOutput("ProvA", false, false))
    {
      for (int c; (c = in.read()) >= 0; ) out.append((char)c);
    }
    catch (EOFException end)
    {
      // the console stream ends so
    }
    assertTrue(out.toString().contains("station ProvA: running"), out.toString());
  }

  /** A station's platform connection that stops closes its daemon session. */
  @Test
  void aStoppedPlatformConnectionClosesItsSession() throws Exception
  {
    int foxPort = startStations();
    BProvisioningNiagaraNetworkExt ext = mountBehindTheCheck(foxPort);
    BNiagaraStation station = (BNiagaraStation)ext.getNetwork().get("ProvA");
    BDaemonSession session = ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getDaemonSession();
    assertTrue(session.isConnected());
    station.stop();
    assertFalse(session.isConnected());
  }

  /** The job builder view opens on the extension with its station list, steps and step factories. */
  @Test
  void theJobBuilderViewBuilds() throws Exception
  {
    int foxPort = startStations();
    BProvisioningNiagaraNetworkExt ext = mountBehindTheCheck(foxPort);

    BNiagaraNetworkJobBuilder view = new BNiagaraNetworkJobBuilder();
    view.loadValue(ext);
    String tree = view.toTreeString();
    assertTrue(tree.contains("Button \"AddAllDevices\""), tree);
    assertTrue(tree.contains("Button \"ProvisioningBackupFactory.description\""), tree);
    assertTrue(tree.contains("Button \"NiagaraNetworkJobBuilder.submit\""), tree);

    // "Add all" takes the stations that have an enabled provisioning extension (a bql query)
    javax.baja.driver.BDevice[] all = new BNiagaraNetworkBatchAgent().listBatchDevices((BNiagaraNetwork)ext.getParent());
    assertEquals(2, all.length);
    assertEquals("ProvA", all[0].getName());
    assertEquals("ProvB", all[1].getName());
  }

  /**
   * The set time step's dialog: NTP with a server added, then an edit of that server that clears its
   * address and is refused; the step keeps the server as it was.
   */
  @Test
  void aRefusedServerEditLeavesTheSetTimeStepsServer() throws Exception
  {
    java.util.Deque<String> addresses = new java.util.ArrayDeque<>(List.of("a.example", ""));
    ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> {
      if (d instanceof BCommandDialog)
      {
        CompUtil.getDescendants(d, BTextField.class)[0].setText(addresses.poll());
        ((BCommandDialog)d).getButtonCommand(BDialog.OK).invoke();
      }
      else if (d instanceof BSetTimeStepDialog)
      {
        CompUtil.getDescendants(d, BTogglePane.class)[2].setSelected(true);
        for (String name : new String[] { "AddCommand", "EditCommand" })
          for (BButton b : CompUtil.getDescendants(d, BButton.class))
            if (b.getCommand() != null && b.getCommand().getClass().getSimpleName().equals(name)) b.getCommand().invoke();
        try { ((BSetTimeStepDialog)d).doOkButtonPressed(null); } catch (Exception e) { throw new RuntimeException(e); }
      }
      return BDialog.OK;
    };
    try
    {
      BSetTimeJobStep step = BSetTimeStepDialog.show(null);
      assertEquals("server a.example;", step.getNtpSettings().getServers());
    }
    finally { BDialog.responder = old; }
  }

//////////////////////////////////////////////////////////////////////////
// The stations
//////////////////////////////////////////////////////////////////////////

  /** Starts the daemon that hosts ProvA (running, system passphrase set) and this station's fox; the fox port. */
  private int startStations() throws Exception
  {
    daemon = new standin.PlatformDaemon(home.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    Files.createDirectories(home.resolve("daemon/niagara_user/stations/ProvA"));
    BDaemonSession session = BDaemonSession.make(new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"), true);
    session.connect();
    BSystemPassphraseChangeRequest r = new BSystemPassphraseChangeRequest();
    r.setAuthenticationUsername("admin");
    r.setAuthenticationPassphrase(BPassword.make("secret123"));
    r.setNewPassphrase(BPassword.make("systemSecret1"));
    PlatformSecurityManager.make(session).setSystemPassphrase(r);
    BStationSurrogate.make(session, "ProvA").startStation(null, null);
    session.close();

    int port = freePort();
    BFoxService fs = new BFoxService();
    fs.set(BFoxService.foxPort, new BServerPort(port));
    Sys.getStation().getServices().add("provTestFox", fs);
    Sys.getStation().getServices().add("provTestBackup", new BBackupService());
    Sys.getStation().getServices().add("provTestBatch", new BBatchJobService());
    return port;
  }

  /** The network under a stopped folder: its stations and the extension are started by hand. */
  private BProvisioningNiagaraNetworkExt mountBehindTheCheck(int foxPort) throws Exception
  {
    BComponent folder = new BComponent();
    Sys.getStation().add("provTestNet", folder);
    folder.stop();
    BNiagaraNetwork net = network();
    int dead = freePort();
    net.add("ProvA", station(foxPort, daemon.getPort()));
    net.add("ProvB", station(dead, dead));
    folder.add("NiagaraNetwork", net);
    assertFalse(net.isRunning());
    for (BComponent s : net.getChildComponents()) if (s instanceof BNiagaraStation) s.start();
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)net.get("ProvisioningNwExt");
    ext.serviceStarted();
    return ext;
  }

  private static BNiagaraNetwork network()
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    BProvisioningNiagaraNetworkExt ext = new BProvisioningNiagaraNetworkExt();
    ext.setConnectTimeout(3000);
    net.add("ProvisioningNwExt", ext);
    return net;
  }

  private static BNiagaraStation station(int foxPort, int platformPort)
  {
    BNiagaraStation s = new BNiagaraStation();
    s.setAddress(BOrd.make("ip:localhost"));
    s.getClientConnection().setPort(foxPort);
    s.getClientConnection().setCredentials(new BUsernameAndPassword("admin", "x"));
    BPlatformConnection platform = new BPlatformConnection();
    platform.setPort(platformPort);
    platform.setSecure(false);
    platform.setCredentials(new BUsernameAndPassword("admin", "secret123"));
    s.add("provisioningNiagara_PlatformConnection", platform);
    s.add("provisioningNiagara_StationProxy", new BStationProxy());
    s.add("provisioningNiagara_SoftwareStationExt", new BSoftwareStationExt());
    s.add("provisioningNiagara_BackupStationExt", new BBackupStationExt());
    return s;
  }

  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  private String oldHome;
  private Path home;
  private standin.PlatformDaemon daemon;
  private BFoxSession fox;
}
