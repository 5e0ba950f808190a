package com.tridium.nd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.ui.BAlarmInstructionsManager;
import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nd.schedule.BNiagaraScheduleExport;
import com.tridium.nd.schedule.BNiagaraScheduleLearnResult;
import com.tridium.nd.sysdef.BProviderStation;
import com.tridium.nd.sysdef.BResolveBits;
import com.tridium.nd.sysdef.ProviderSession;
import com.tridium.nv.BNiagaraVirtualGateway;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BBooleanChangeOfStateAlgorithm;
import javax.baja.category.BCategoryService;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.firewall.BServerPort;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nd.BStationRole;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * Two stand-in stations talk over the fox stand-in on localhost: the remote one is the README's
 * examples/niagara-remote.txt in its own process (on a free port, knowing this test's station by
 * its name, port and schedule slot), the local one is this test's station. The local NiagaraNetwork's licence is
 * refused, so its station opens no session (its failed ping shows in its health); behind that check
 * the test opens the station's client connection itself, and then a proxy point follows the remote
 * point, a history is imported, a schedule exported and an alarm routed to the other station, the
 * remote's slots load for virtuals and its schedules are learned. Discovery finds the remote
 * station, a workbench session lists its alarm sources, and at its end it joins this station, a
 * supervisor.
 */
class NiagaraStationsTest
{
  @AfterEach
  void tearDown()
  {
    if (Sys.getStation().getDrivers().get("ndTestNet") != null) Sys.getStation().getDrivers().remove("ndTestNet");
    for (String name : new String[] { "ndTestSched", "ndTestSmoke" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    for (String name : new String[] { "ndTestAlarm", "ndTestHistory", "ndTestFox", "ndTestCategories" })
      if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
    if (remote != null) remote.destroy();
  }

  @Test
  void twoStationsShareAPointAHistoryAScheduleAndAnAlarm() throws Exception
  {
    int port, myPort;
    try (ServerSocket s = new ServerSocket(0); ServerSocket m = new ServerSocket(0)) { port = s.getLocalPort(); myPort = m.getLocalPort(); }
    String me = Sys.getStation().getStationName();
    // this station's fox service starts before the remote does (its first start reads the module index, seconds long)
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(myPort));
    Sys.getStation().getServices().add("ndTestFox", fox);
    String script = new String(Files.readAllBytes(Paths.get("examples/niagara-remote.txt")), StandardCharsets.UTF_8)
      .replace("19112", String.valueOf(port)).replace("19111", String.valueOf(myPort)).replace("Local", me).replace("slot:/Sched", "slot:/ndTestSched");
    File home = Files.createTempDirectory("nd-stations").toFile();
    new File(home, "remote").mkdirs();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    remote = new ProcessBuilder(java, "-Dstation.home=" + new File(home, "remote"), "-cp", System.getProperty("java.class.path"), "standin.Station")
      .redirectErrorStream(true).start();
    OutputStream remoteIn = remote.getOutputStream();   // open until the remote's join job is complete
    // the script up to its fox port; the rest, which moves the counter on to 43, once the proxy has read 42
    int rest = script.indexOf('\n', script.indexOf("run /Services/FoxService getListeningPort")) + 1;
    remoteIn.write(script.substring(0, rest).getBytes(StandardCharsets.UTF_8));
    remoteIn.flush();
    StringBuilder remoteOut = new StringBuilder();
    BufferedReader in = new BufferedReader(new InputStreamReader(remote.getInputStream()));
    for (String line; (line = in.readLine()) != null; )
    {
      remoteOut.append(line).append('\n');
      if (line.startsWith("getListeningPort")) break;
    }
    assertTrue(remoteOut.toString().contains("getListeningPort -> " + port), remoteOut.toString());

    BHistoryService history = new BHistoryService();
    Sys.getStation().getServices().add("ndTestHistory", history);
    if (Sys.getServices(BCategoryService.TYPE).length == 0) Sys.getStation().getServices().add("ndTestCategories", new BCategoryService());
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("ndTestNet", net);
    net.add("supervisorExt", new BSupervisorExportTagNetworkExt());
    BNiagaraStation station = new BNiagaraStation();
    station.setAddress(BOrd.make("ip:localhost"));
    station.getClientConnection().setPort(port);
    net.add("Remote", station);
    // a workbench's session to this station is no station's connection: no station of this one's name appears
    BOrd.make("ip:localhost|fox:" + myPort + "|station:|slot:/").get();

    // the licence check: the network faults, and its station opens no session
    assertTrue(net.isFatalFault());
    station.ping();
    assertFalse(station.getClientConnection().isConnected());
    assertTrue(station.getClientConnection().getLastFailureCause().contains("not licensed"));
    assertFalse(station.getHealth().getHealthy());
    assertFalse(station.getHealth().getLastFailTime().isNull());
    // virtuals: enabled and refreshed, the gateway's root records why none load
    station.setVirtualsEnabled(true);
    station.getVirtual().refresh();
    assertFalse(station.getVirtual().getRootComponent().getNiagaraVirtualCompInfo().getLastFailureCause().isEmpty());

    // behind the check
    station.getClientConnection().connect();
    assertTrue(station.getClientConnection().isConnected());
    station.ping();
    assertTrue(station.getHealth().getHealthy());
    BNiagaraVirtualGateway.FullSlotInfo[] slots = station.getVirtual().getComms()
      .loadSlots(station.getVirtual().getRootComponent().getNiagaraVirtualCompInfo().getSlotOrd(), "test");
    assertTrue(Arrays.stream(slots).anyMatch(i -> i.getSlotInfo().getSlotName().equals("Counter")));

    // the schedule learn: the remote's one schedule, not its days; a station with none (this one) gives none
    assertEquals(1, learn(station).length);
    assertNull(net.get(me));   // (the workbench session above added no station)
    BNiagaraStation self = new BNiagaraStation();
    self.setAddress(BOrd.make("ip:localhost"));
    self.getClientConnection().setPort(myPort);
    net.add("Self", self);
    self.getClientConnection().connect();
    assertEquals(0, learn(self).length);

    BNumericPoint counter = new BNumericPoint();
    BNiagaraProxyExt proxy = new BNiagaraProxyExt();
    proxy.setPointId("station:|slot:/Counter");
    counter.setProxyExt(proxy);
    station.getPoints().add("Counter", counter);
    counter.lease(1, 60000L);
    assertTrue(until(() -> counter.getOut().getValue() == 42), counter.getOut().toString());
    remoteIn.write(script.substring(rest).getBytes(StandardCharsets.UTF_8));
    remoteIn.flush();

    BNiagaraHistoryImport fan = new BNiagaraHistoryImport();
    fan.setHistoryId(BHistoryId.make("/Remote/Fan"));
    com.tridium.history.ui.HistoryViewsTest.deleteHistory("/Remote/Fan");   // an earlier run's import stays in the station home
    station.getHistories().add("Fan", fan);
    fan.execute();
    assertTrue(until(() -> records("/Remote/Fan") == 3), fan.getFaultCause());
    assertTrue(until(() -> fan.getState() == BDescriptorState.idle));
    fan.execute();   // nothing new since: the remote answers no records, and the import stays ok
    assertTrue(until(() -> fan.getState() == BDescriptorState.idle));
    assertEquals("", fan.getFaultCause());

    BBooleanSchedule sched = new BBooleanSchedule();
    BTimeSchedule r = new BTimeSchedule();
    r.setStart(BTime.make(8, 0, 0));
    r.setFinish(BTime.make(17, 0, 0));
    ((BComponent)sched.get("monday")).add("r", r);
    Sys.getStation().add("ndTestSched", sched);
    BNiagaraScheduleExport export = new BNiagaraScheduleExport();
    export.setSupervisorId("station:|slot:/ndTestSched");
    station.getSchedules().add("Sched", export);

    BAlarmService alarms = new BAlarmService();
    BAlarmClass fire = new BAlarmClass();
    alarms.add("Fire", fire);
    BStationRecipient toRemote = new BStationRecipient();
    toRemote.setRemoteStation("Remote");
    alarms.add("ToRemote", toRemote);
    Sys.getStation().getServices().add("ndTestAlarm", alarms);
    toRemote.add("link?", new BLink(fire.getAbsoluteOrd(), "alarm", "routeAlarm", true));
    BBooleanWritable smoke = new BBooleanWritable();
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
    ext.getAlarmSourceInfo().setAlarmClass("Fire");
    smoke.add("alarm", ext);
    Sys.getStation().add("ndTestSmoke", smoke);
    smoke.getFallback().setValue(true);

    export.execute();
    assertTrue(until(() -> counter.getOut().getValue() == 43), counter.getOut().toString());

    // discovery lists the remote station; a workbench session to it lists its alarm source
    BJob discovery = (BJob)net.submitStationDiscoveryJob().get();
    assertTrue(until(() -> discovery.getJobState().isComplete()));
    assertTrue(Arrays.stream(discovery.getChildren(BLearnStation.class)).anyMatch(l -> l.getStationName().equals("Remote") && l.getFoxPort() == port));
    ByteArrayOutputStream wb = new ByteArrayOutputStream();
    new Station(new PrintStream(wb, true)).run("wb ip:localhost|fox:" + port + "|station:|slot:/Services/AlarmService " + BAlarmInstructionsManager.class.getName());
    assertTrue(wb.toString().contains("| Smoke | alarmSourceInfo |"), wb.toString());

    // the remote's join job polls this supervisor's join once a second: its state is read until it is complete
    int polls = 0;
    for (String line; (line = in.readLine()) != null; )
    {
      remoteOut.append(line).append('\n');
      if (line.startsWith("error: get:") && line.contains("subordinatejoinjob")) break;
      if (!line.startsWith("jobState = ")) continue;
      if (BJobState.make(line.substring(11)).isComplete() || ++polls > 30) break;
      remoteIn.write("wait 1\nget /Services/JobService/subordinatejoinjob jobState\n".getBytes(StandardCharsets.UTF_8));
      remoteIn.flush();
    }
    remoteIn.close();
    for (String line; (line = in.readLine()) != null; ) remoteOut.append(line).append('\n');
    assertTrue(remote.waitFor(60, TimeUnit.SECONDS));
    String out = remoteOut.toString();
    assertTrue(out.contains("faultCause = unlicensed: tridium:niagaraDriver is not licensed"), out);
    assertTrue(out.contains("Station_" + me + " property fox:FoxServerConnection"), out);
    assertTrue(out.contains("start = 08:00:00.000") && out.contains("finish = 17:00:00.000"), out);
    assertTrue(out.contains("totalAlarmCount = 1"), out);
    // the remote joined: this supervisor's station of it proxies its tagged /Fan
    assertTrue(out.contains("jobState = success"), out);
    assertEquals("slot:/Fan", ((BNiagaraProxyExt)((BControlPoint)station.getPoints().get("Fan")).getProxyExt()).getPointId());
    assertTrue(out.contains("status = disabled"), out);   // /Exhaust's export tag, left out of the join
    assertEquals(null, station.getPoints().get("Exhaust"));
    station.setEnabled(false);
    assertTrue(station.getStatus().isDisabled());
  }

  @Test
  void aPurgeWalksACycleOfSubordinatesOnceAndDeletesTheOrphan()
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("ndTestNet", net);
    ProviderSession s = net.getSysDefProvider().createSession("test", null);
    BProviderStation local = (BProviderStation)s.getLocalStation(), a = new BProviderStation("ndA"), b = new BProviderStation("ndB");
    local.addRef("ndA", BStationRole.subordinate);
    local.updateNetworkVersion();
    s.update(local, BResolveBits.ALL);
    a.addRef("ndB", BStationRole.subordinate);
    b.addRef("ndA", BStationRole.subordinate);
    s.insert(a);
    s.insert(b);
    s.insert(new BProviderStation("ndOrphan"));
    net.getSysDefProvider().purge();
    assertNull(s.getStation("ndOrphan"));
    assertNotNull(s.getStation("ndB"));
  }

  @Test
  void aRouteIsFoundPastACycleOfSupervisors()
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("ndTestNet", net);
    ProviderSession s = net.getSysDefProvider().createSession("test", null);
    String me = s.getLocalStation().getStationName();
    BProviderStation a = new BProviderStation("ndA"), b = new BProviderStation("ndB");
    a.addRef("ndB", BStationRole.supervisor);
    a.addRef(me, BStationRole.supervisor);
    b.addRef("ndA", BStationRole.supervisor);
    s.insert(a);
    s.insert(b);
    assertEquals(Arrays.asList(me, "ndA"), Arrays.asList(s.getRoutes(null, "ndA")[0]));
  }

  @Test
  void eachRouteIsFoundWhenAStationHasTwoSupervisors()
  {
    BNiagaraNetwork net = new BNiagaraNetwork();
    Sys.getStation().getDrivers().add("ndTestNet", net);
    ProviderSession s = net.getSysDefProvider().createSession("test", null);
    String me = s.getLocalStation().getStationName();
    BProviderStation a = new BProviderStation("ndA"), b = new BProviderStation("ndB");
    a.addRef(me, BStationRole.supervisor);
    a.addRef("ndB", BStationRole.supervisor);
    b.addRef(me, BStationRole.supervisor);
    s.insert(a);
    s.insert(b);
    String[][] routes = s.getRoutes(null, "ndA");
    assertEquals(2, routes.length);
    assertEquals(Arrays.asList(me, "ndB", "ndA"), Arrays.asList(routes[1]));
  }

  /** The schedules a learn job of the station's schedules finds. */
  private static BComponent[] learn(BNiagaraStation station) throws Exception
  {
    BJob job = (BJob)station.getSchedules().submitDiscoveryJob().get();
    assertTrue(until(() -> job.getJobState().isComplete()));
    assertEquals(BJobState.success, job.getJobState());
    return job.getChildren(BNiagaraScheduleLearnResult.class);
  }

  private static int records(String id)
  {
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    try (HistorySpaceConnection c = hs.getDatabase().getConnection(null))
    {
      BIHistory h = c.getHistory(BHistoryId.make(id));
      return h == null ? 0 : c.getRecordCount(h);
    }
  }

  private static boolean until(BooleanSupplier test) throws InterruptedException
  {
    for (int i = 0; i < 150 && !test.getAsBoolean(); i++) Thread.sleep(100);
    return test.getAsBoolean();
  }

  private Process remote;
}
