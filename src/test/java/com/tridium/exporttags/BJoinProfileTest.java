package com.tridium.exporttags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.exporttags.category.BCategoryFilterExt;
import com.tridium.exporttags.tags.BPointTag;
import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.firewall.BServerPort;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BNameList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A subordinate station joins its supervisor, here the same stand-in station over a fox session to
 * its own fox port: the join profile writes its station file, the subordinate's join job starts and
 * follows the supervisor's join job, and an export tag's join makes its target (a proxy of the
 * tagged point) under the supervisor's entry of the station.
 */
class BJoinProfileTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    oldHome = System.getProperty("station.home");
    home = Files.createTempDirectory("joinTest").toFile();
    System.setProperty("station.home", home.getPath());
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

    BComponent services = Sys.getStation().getServices();
    fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(port));
    services.add("joinTestFox", fox);
    if (Sys.getServices(BCategoryService.TYPE).length == 0) services.add("joinTestCategories", new BCategoryService());

    BComponent points = new BComponent();
    point = new BNumericWritable();
    points.add("Pump", point);
    tag = new BPointTag();
    tag.setSupervisorStation(BNameList.make(new String[] { "Sup" }));
    point.add("exportTag", tag);
    Sys.getStation().add("joinTestPoints", points);

    net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("joinTestNet", net);
    supervisor = new BNiagaraStation();
    supervisor.setAddress(BOrd.make("ip:localhost"));
    supervisor.getClientConnection().setPort(port);
    net.add("Sup", supervisor);
    net.add("subordinateExt", new BSubordinateExportTagNetworkExt());
    net.add("supervisorExt", new BSupervisorExportTagNetworkExt());
  }

  @AfterEach
  void tearDown()
  {
    Sys.getStation().getDrivers().remove("joinTestNet");
    Sys.getStation().remove("joinTestPoints");
    Sys.getStation().getServices().remove("joinTestFox");
    if (Sys.getStation().getServices().get("joinTestCategories") != null) Sys.getStation().getServices().remove("joinTestCategories");
    if (oldHome == null) System.clearProperty("station.home"); else System.setProperty("station.home", oldHome);
  }

  @Test
  void joinProfileWritesItsStationFileTheJoinReachesTheSupervisorAndATagJoinMakesItsTarget() throws Exception
  {
    BJoinProfile profile = (BJoinProfile)supervisor.getMixIn(BJoinProfile.TYPE);
    assertNotNull(profile);
    profile.setEnabled(true);
    assertTrue(new File(home, "joinProfiles/Sup_profile.bog").exists());

    // the subordinate's join job connects to the supervisor over fox, starts the supervisor's join
    // job there and follows it; one station plays both parts here, so the supervisor does not find
    // itself among the subordinate's stations and the join fails as the code says
    BJob job = (BJob)profile.join().get();
    for (int i = 0; i < 300 && !job.getJobState().isComplete(); i++) Thread.sleep(100);
    String log = java.util.Arrays.toString(job.log().getItems());
    assertEquals(BJobState.failed, job.getJobState(), log);
    assertTrue(log.contains("subordinateJoinJob.launchedSupJoin"), log);
    assertTrue(log.contains("supervisorJoinJob.madeConnection") && log.contains("noSupStationOnSubordinate"), log);

    // the supervisor job's tag join, driven against a station entry: a proxy of the tagged point
    BNiagaraStation sub = new BNiagaraStation();
    net.add("Sub", sub);
    BSupervisorJoinJob supJob = new BSupervisorJoinJob((BSupervisorExportTagNetworkExt)net.get("supervisorExt"), new BConnectInfo());
    Subscriber s = new Subscriber() { public void event(BComponentEvent e) {} };
    BNiagaraExportTag t = tag;
    t.preJoin(sub, supJob, s, BCategoryMask.NULL, null);
    t.join(sub, supJob, s, BCategoryMask.NULL, null);
    t.postJoin(sub, supJob, s, BCategoryMask.NULL, null);
    BNumericPoint target = (BNumericPoint)sub.getPoints().get("Pump");
    assertNotNull(target);
    assertEquals(point.getSlotPathOrd().toString(), ((BNiagaraProxyExt)target.getProxyExt()).getPointId());
    assertEquals(1, t.getRegisteredTargetInfos().length);
  }

  /** On a new station home (made as the station starts) enabling the profile writes its station file. */
  @Test
  void joinProfileWritesItsStationFileOnANewHome(@TempDir java.nio.file.Path dir) throws Exception
  {
    com.tridium.history.ui.HistoryViewsTest.runStation(dir.resolve("join.txt"), java.util.List.of(
      "add /Drivers NiagaraNetwork com.tridium.nd.BNiagaraNetwork",
      "add /Drivers/NiagaraNetwork Sup com.tridium.nd.BNiagaraStation",
      "add /Drivers/NiagaraNetwork SubordinateExt com.tridium.exporttags.BSubordinateExportTagNetworkExt",
      "set /Drivers/NiagaraNetwork/Sup/exportTags_JoinProfile enabled true"));
    assertTrue(Files.exists(dir.resolve("station/joinProfiles/Sup_profile.bog")));
  }

  /** The profile's default user is picked from the users of the station's user service, alone and in the profile's sheet. */
  @Test
  void userPickerListsTheUsersOfTheUserService() throws Exception
  {
    BUserService users = BUserService.getService();
    boolean added = users == null;
    if (added) Sys.getStation().getServices().add("joinTestUsers", users = new BUserService());
    users.add("joinTestUser", new BUser());
    try
    {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      new standin.Station(new java.io.PrintStream(out, true))
        .run("wb /Drivers/joinTestNet/Sup/exportTags_JoinProfile " + com.tridium.exporttags.ui.BUserNamePickerFE.class.getName());
      assertTrue(out.toString().contains("- joinTestUser"), out.toString());
      // in the profile's property sheet too: the picker loads once it is in the sheet, under the shell
      out.reset();
      new standin.Station(new java.io.PrintStream(out, true))
        .run("wb /Drivers/joinTestNet/Sup/exportTags_JoinProfile " + com.tridium.workbench.propsheet.BPropertySheet.class.getName());
      assertTrue(out.toString().contains("- joinTestUser"), out.toString());
    }
    finally
    {
      users.remove("joinTestUser");
      if (added) Sys.getStation().getServices().remove("joinTestUsers");
    }
  }

  @Test
  void setAllSupervisorStationNamesNamesThemOnEveryEnabledTag()
  {
    net.get("subordinateExt").asComponent().invoke(BSubordinateExportTagNetworkExt.setAllSupervisorStationNames, BNameList.make(new String[] { "SupA", "SupB" }), null);
    assertEquals(BNameList.make(new String[] { "SupA", "SupB" }), tag.getSupervisorStation());
  }

  @Test
  void theCategoryFilterTestRunsTheFiltersOverTheStationsInformation() throws Exception
  {
    BCategoryFilterExt filters = ((BSupervisorExportTagNetworkExt)net.get("supervisorExt")).getCategoryFilters();
    BCategoryFilter all = new BCategoryFilter();
    filters.add("all", all);
    BJob job = (BJob)filters.submitCategoryFilterTest(BOrdList.make(all.getAbsoluteOrd())).get();
    job.join(5000);
    String log = java.util.Arrays.toString(job.log().getItems());
    assertEquals(BJobState.success, job.getJobState(), log);
    assertTrue(log.contains("foundMatch"), log);
  }

  /** The supervisor extension mixes its join action into each station entry; the action submits a supervisor join job. */
  @Test
  void eachStationEntryTakesTheJoinActionWhichSubmitsASupervisorJoinJob() throws Exception
  {
    assertTrue(supervisor.getMixIn(BJoinAction.TYPE) instanceof BJoinAction);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    new standin.Station(new java.io.PrintStream(out, true)).run("invoke /Drivers/joinTestNet/Sup exportTags_JoinAction");
    String ord = out.toString().trim();
    assertTrue(ord.startsWith("exportTags_JoinAction -> station:|slot:/Services/JobService/"), ord);
    BJob job = (BJob)BOrd.make(ord.substring(ord.indexOf("station:"))).get();
    for (int i = 0; i < 300 && !job.getJobState().isComplete(); i++) Thread.sleep(100);
    assertTrue(job.getJobState().isComplete());
  }

  /** The station manager's join command runs the join action of the selected entry, one added after the extension too. */
  @Test
  void theStationManagersJoinCommandRunsTheSelectedEntrysJoinAction() throws Exception
  {
    BNiagaraStation late = new BNiagaraStation();
    late.setAddress(BOrd.make("ip:localhost"));
    late.getClientConnection().setPort(port);
    net.add("Late", late);
    BComponent jobs = Sys.getService(javax.baja.job.BJobService.TYPE);
    java.util.Set<BSupervisorJoinJob> before = new java.util.HashSet<>(java.util.Arrays.asList(jobs.getChildren(BSupervisorJoinJob.class)));
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    new standin.Station(new java.io.PrintStream(out, true)).run("wb /Drivers/joinTestNet com.tridium.nd.ui.BStationManager select:1 commands.join");
    assertTrue(out.toString().contains("invoked commands.join"), out.toString());
    java.util.List<BSupervisorJoinJob> made = new java.util.ArrayList<>(java.util.Arrays.asList(jobs.getChildren(BSupervisorJoinJob.class)));
    made.removeAll(before);
    assertEquals(1, made.size(), out.toString());
    for (int i = 0; i < 300 && !made.get(0).getJobState().isComplete(); i++) Thread.sleep(100);
    // the job joins Late (this station answers under its own name, so the names do not match)
    String log = java.util.Arrays.toString(made.get(0).log().getItems());
    assertTrue(log.contains("stationNameMismatch:Late"), log);
  }

  private String oldHome;
  private File home;
  private int port;
  private BFoxService fox;
  private BNiagaraNetwork net;
  private BNiagaraStation supervisor;
  private BNumericWritable point;
  private BPointTag tag;
}
