package com.tridium.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
import javax.baja.util.BUuid;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.box.analyzer.BBoxAnalyzer;
import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Station;

/**
 * The box service in a station with a web server on a free localhost port: its licence is refused,
 * so frames POSTed to its servlet are refused. Behind that check, the test's servlet (mounted in the
 * same web server) hands each posted message to its channel for the request's signed-in user, as the
 * service's dispatch does.
 */
class BBoxServletTest
{
  @BeforeAll
  static void station() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // Other tests share the station: what is there already is used, what is added here goes after.
    addService("UserService", "add /Services UserService javax.baja.user.BUserService",
               "add /Services/UserService bob javax.baja.user.BUser",
               "set /Services/UserService/bob/authenticator password secret");
    addService("AuthenticationService", "add /Services AuthenticationService com.tridium.authn.BAuthenticationService",
               "add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme");
    addService("WebService", "add /Services WebService javax.baja.web.BWebService",
               "set /Services/WebService/httpPort publicServerPort " + port,
               "set /Services/WebService/httpPort bindToLoopback true",
               "add /Services/WebService JettyWebServer com.tridium.jetty.BJettyWebServer");
    if (Sys.getService(BUserService.TYPE).get("ann") == null)
      run("add /Services/UserService ann javax.baja.user.BUser", "set /Services/UserService/ann/authenticator password secret");
    if (Sys.getService(BUserService.TYPE).get("bob") == null)
      run("add /Services/UserService bob javax.baja.user.BUser", "set /Services/UserService/bob/authenticator password secret");
    addService("AlarmService", "add /Services AlarmService javax.baja.alarm.BAlarmService");
    addService("BoxService", "add /Services BoxService com.tridium.box.BBoxService");
    addService("BoxBehindCheck", "add /Services BoxBehindCheck standin.BServletMount",
               "set /Services/BoxBehindCheck servletClass " + Behind.class.getName(),
               "set /Services/BoxBehindCheck servletName boxBehind");
    port = ((BWebService) Sys.getService(BWebService.TYPE)).getHttpPort().getPublicServerPort();
  }

  @AfterAll
  static void removeAdded()
  {
    for (int i = added.size() - 1; i >= 0; i--) Sys.getStation().getServices().remove(added.get(i));
  }

  @Test
  void refusesEveryRequestWhileItsLicenceIsRefused() throws Exception
  {
    assertTrue(((BBoxService)Sys.getService(BBoxService.TYPE)).isFatalFault());
    JSONObject reply = new JSONObject(post("bob", "{\"p\":\"box\",\"n\":7,\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\"make\",\"r\":1,\"b\":{}}]}").body());
    assertEquals("2.1", reply.getString("v"));
    assertEquals(7, reply.getLong("n"));
    assertEquals("BoxFatalFaultError", reply.getJSONArray("m").getJSONObject(0).getString("et"), reply.toString());
  }

  @Test
  void theSignedInUserAcknowledgesAnAlarmAndNoOtherUserUsesTheirServerSession() throws Exception
  {
    String session = behind("bob", "ssession", "make", "{}").getString("b");
    // over the box servlet: the session check passes for its user only (the message is then refused)
    String frame = "{\"p\":\"box\",\"id\":\"" + session + "\",\"m\":[{\"t\":\"rt\",\"c\":\"sys\",\"k\":\"hello\",\"r\":2,\"b\":{}}]}";
    String bobs = post("bob", frame).body(), anns = post("ann", frame).body();
    assertTrue(bobs.contains("BoxFatalFaultError"), bobs);
    assertTrue(anns.contains("cannot access Server Session") && !anns.contains("BoxFatalFaultError"), anns);

    BAlarmRecord alarm = new BAlarmRecord(BUuid.make());
    alarm.setAlarmClass("defaultAlarmClass");
    BAlarmService alarms = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null)) { conn.append(alarm); }
    behind("bob", "alarm", "ackAlarms", "{\"ids\":[\"" + alarm.getUuid().encodeToString() + "\"]}");
    try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord acked = conn.getRecord(alarm.getUuid());
      assertTrue(acked.isAcknowledged() || acked.isAckPending(), acked.toString());
      assertEquals("bob", acked.getUser());
    }
  }

  @Test
  void aComponentSpaceSessionSendsAComponentsStateAndChangesAndCommitsTheClientsOps() throws Exception
  {
    run("add / BoxPoint javax.baja.control.BNumericWritable");
    try
    {
      String session = behind("bob", "ssession", "make", "{}").getString("b");
      JSONObject init = call(session, "makessc", "\"scts\":\"" + BComponentSpaceSessionHandler.TYPE + "\",\"scarg\":\"station:\"");
      assertEquals("false", String.valueOf(init.getJSONObject("b").get("isReadonly")), init.toString());

      // subscribing loads the point's state: one load op with the point's properties
      JSONObject sub = call(session, "callssc", "\"sck\":\"sub\",\"scarg\":[\"station:|slot:/BoxPoint\"]").getJSONObject("b");
      String handle = String.valueOf(sub.getJSONArray("h").get(0));
      JSONObject load = sub.getJSONObject("e").getJSONArray("o").getJSONObject(0);
      assertEquals("l", load.getString("k"));
      assertEquals(handle, load.getString("h"));
      assertEquals("control:NumericWritable", load.getJSONObject("v").getString("t"));

      // a change of the point comes back as set ops on the next poll
      run("set /BoxPoint/fallback value 7");
      JSONObject polled = call(session, "pollchgs", "").getJSONArray("b").getJSONObject(0);
      assertEquals("cs", polled.getString("scid"));
      String ops = polled.getJSONObject("evs").getJSONArray("o").toString();
      assertTrue(ops.contains("\"k\":\"s\"") && ops.contains("\"n\":\"fallback\"") && ops.contains("\"v\":\"7.0\""), ops);

      // the client's add op is committed to the station
      JSONObject synced = call(session, "callssc", "\"sck\":\"syncTo\",\"scarg\":{\"nm\":\"b\",\"o\":[{\"nm\":\"o\",\"k\":\"a\",\"h\":\""
        + handle + "\",\"n\":\"note\",\"v\":{\"nm\":\"p\",\"t\":\"baja:String\",\"v\":\"hello\"}}]}");
      JSONObject committed = synced.getJSONArray("b").getJSONObject(0);
      assertEquals("a", committed.getString("id"));
      assertEquals("note", committed.getString("nn"));
      assertEquals("hello", String.valueOf(Sys.getStation().get("BoxPoint").asComponent().get("note")));
    }
    finally
    {
      Sys.getStation().remove("BoxPoint");
    }
  }

  /** The analyzer view, shown on the box service's analyzer, lists the frames a client posts and exports them. */
  @Test
  void analyzerViewListsAndExportsThePostedFrames(@TempDir Path dir) throws Exception
  {
    run("add /Services/BoxService Analyzer com.tridium.box.analyzer.BBoxAnalyzer");
    try
    {
      BBoxAnalyzer analyzer = (BBoxAnalyzer)Sys.getStation().getServices().get("BoxService").asComponent().get("Analyzer");
      String view = " com.tridium.box.analyzer.ui.BBoxAnalyzerView";
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Station st = new Station(new PrintStream(out, true));
      st.run("wb /Services/BoxService/Analyzer" + view);
      post("bob", "{\"p\":\"box\",\"m\":[]}");
      // the analyzer takes the request and its response on its worker thread
      for (int i = 0; i < 50 && analyzer.getTotalFrames() < 2; i++) Thread.sleep(100);
      st.run("export /Services/BoxService/Analyzer com.tridium.box.analyzer.ui.BBoxAnalyzerViewExporter " + dir.resolve("frames.txt") + view);
      String frames = Files.readString(dir.resolve("frames.txt"));
      assertTrue(frames.contains("recordType: request") && frames.contains("recordType: response"), out + frames);
    }
    finally
    {
      Sys.getStation().getServices().get("BoxService").asComponent().remove("Analyzer");
    }
  }

  @Test
  void theServiceHoldsEveryDeclaredChannelOnceStarted() throws Exception
  {
    // its licence is refused in the station; behind the check the service starts as the station would start it
    BBoxService service = (BBoxService)Sys.getService(BBoxService.TYPE);
    service.serviceStarted();
    assertTrue(service.get("hierarchy") instanceof com.tridium.hierarchy.BHierarchyBoxChannel, String.valueOf(service.get("hierarchy")));
  }

  @Test
  void aServerSideCallReachesTheMobileHandlerOfTheComponent() throws Exception
  {
    run("add / SscPoint javax.baja.control.BNumericWritable");
    try
    {
      String session = behind("bob", "ssession", "make", "{}").getString("b");
      call(session, "makessc", "\"scts\":\"" + BComponentSpaceSessionHandler.TYPE + "\",\"scarg\":\"station:\"");
      JSONObject sub = call(session, "callssc", "\"sck\":\"sub\",\"scarg\":[\"station:|slot:/SscPoint\"]").getJSONObject("b");
      String handle = String.valueOf(sub.getJSONArray("h").get(0));
      JSONObject units = call(session, "callssc", "\"sck\":\"serverSideCall\",\"scarg\":{\"h\":\"" + handle
        + "\",\"ts\":\"mobile:ComponentServerSideHandler\",\"m\":\"getUnits\"}");
      assertTrue(units.toString().contains("celsius"), units.toString());
    }
    finally
    {
      Sys.getStation().remove("SscPoint");
    }
  }


  /** The nav node handler on the station home ("file:^") lists its files and folders. */
  @Test
  void theNavNodeHandlerListsTheStationHomesFilesAndFolders() throws Exception
  {
    Path dir = Files.createDirectories(Sys.getStationHome().toPath().resolve("navNodeTest"));
    try
    {
      String session = behind("bob", "ssession", "make", "{}").getString("b");
      call(session, "makessc", "\"scts\":\"" + BNavNodeSessionHandler.TYPE + "\",\"scarg\":\"file:^\"");
      String kids = call(session, "callssc", "\"sck\":\"navChildren\",\"scarg\":\"file:^\"").toString();
      assertTrue(kids.contains("\"navName\":\"navNodeTest\""), kids);
    }
    finally
    {
      Files.delete(dir);
    }
  }

  /** A handler removed from its server session is stopped (its log tells it, at FINE). */
  @Test
  void aHandlerRemovedFromItsSessionIsStopped() throws Exception
  {
    java.util.logging.Logger log = java.util.logging.Logger.getLogger("box.serverSessionHandler");
    List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
    java.util.logging.Handler h = new java.util.logging.Handler()
    {
      public void publish(java.util.logging.LogRecord r) { lines.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    java.util.logging.Level level = log.getLevel();
    log.setLevel(java.util.logging.Level.FINE);
    log.addHandler(h);
    try
    {
      String session = behind("bob", "ssession", "make", "{}").getString("b");
      call(session, "makessc", "\"scts\":\"" + BComponentSpaceSessionHandler.TYPE + "\",\"scarg\":\"station:\"");
      call(session, "removessc", "");
      assertTrue(lines.stream().anyMatch(l -> l.startsWith("Server Session Handler Stopped: /Services/BoxService/")), lines.toString());
    }
    finally
    {
      log.removeHandler(h);
      log.setLevel(level);
    }
  }

  /** The registry channel loads a control point's types (abstract supertypes too) and its agents, with their icons. */
  @Test
  void theRegistryChannelLoadsAPointsTypesAndAgents() throws Exception
  {
    run("add / BoxRegPoint javax.baja.control.BNumericWritable");
    try
    {
      JSONObject types = behind("bob", "reg", "loadTypes", "{\"t\":[\"control:NumericWritable\"],\"ec\":false}");
      JSONObject agents = behind("bob", "reg", "getAgents", "{\"ords\":[\"station:|slot:/BoxRegPoint\"]}");
      assertTrue(types.toString().contains("status:StatusValue"), types.toString());
      assertTrue(agents.toString().contains("rdb:ComplexTranslator"), agents.toString());
    }
    finally
    {
      Sys.getStation().remove("BoxRegPoint");
    }
  }

  /** One request of the "ssession" channel in the server session, made behind the licence check; its reply. */
  private static JSONObject call(String session, String key, String body) throws Exception
  {
    return behind("bob", "ssession", key, "{\"id\":\"" + session + "\",\"scid\":\"cs\"" + (body.isEmpty() ? "" : "," + body) + "}");
  }

  @Test
  void resolvesAProjectedBqlQueryAsATableWithTypedColumns() throws Exception
  {
    run("add / BoxBqlPoint javax.baja.control.BNumericWritable");
    try
    {
      String table = behind("bob", "ord", "resolve", "{\"o\":\"station:|slot:/|bql:select name, out from control:NumericWritable\",\"bo\":\"station:\"}").toString();
      // the columns name and out, each of the type of its values
      assertTrue(table.contains("box:BoxTable") && table.contains("\\\"t\\\":\\\"status:StatusNumeric"), table);
    }
    finally
    {
      Sys.getStation().remove("BoxBqlPoint");
    }
  }

  @Test
  void failsEveryMessageWithoutAServerSession() throws Exception
  {
    JSONObject reply = new JSONObject(post("bob", "{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"sys\",\"k\":\"hello\",\"r\":1,\"b\":{}}]}").body());
    assertEquals("e", reply.getJSONArray("m").getJSONObject(0).getString("t"));
  }

  @Test
  void answersGoneWhenTheServletIsDisabled() throws Exception
  {
    run("set /Services/BoxService/servlet enabled false");
    try
    {
      assertEquals(410, post("bob", "{\"p\":\"box\",\"m\":[]}").statusCode());
    }
    finally
    {
      run("set /Services/BoxService/servlet enabled true");
    }
  }

  private static HttpResponse<String> post(String user, String frame) throws Exception { return post(user, "box", frame); }

  private static HttpResponse<String> post(String user, String servlet, String body) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + servlet + "/"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A message of the channel, posted as the user to the test's servlet behind the licence check; its reply ("b" the body). */
  private static JSONObject behind(String user, String channel, String key, String body) throws Exception
  {
    HttpResponse<String> r = post(user, "boxBehind", "{\"c\":\"" + channel + "\",\"k\":\"" + key + "\",\"b\":" + body + "}");
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /**
   * Behind the box service's licence check: the message posted goes to its channel, in a box op of
   * the request for the user of its Niagara context, as the service hands its messages on.
   */
  public static class Behind extends HttpServlet
  {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
      BBoxService service = (BBoxService)Sys.getService(BBoxService.TYPE);
      WebOp web = new WebOp(req, resp);
      web.setUser(((Context)req.getAttribute("niagara.context")).getUser());
      BoxOp op = new BoxOp(new BasicContext(web), false, req.getRemoteAddr());
      JSONObject m = new JSONObject(new JSONTokener(req.getReader()));
      StringWriter w = new StringWriter();
      try
      {
        BoxWriter out = new BoxWriter(w);
        out.object().key("b");
        ((BBoxChannel)service.get(m.getString("c"))).service(m.getString("k"), m.get("b"), out, op);
        out.endObject();
      }
      catch (Exception e) { resp.sendError(HttpServletResponse.SC_FORBIDDEN, String.valueOf(e)); return; }
      resp.getWriter().write(w.toString());
    }
  }

  private static void addService(String name, String... lines)
  {
    if (Sys.getStation().getServices().get(name) != null) return;
    run(lines);
    added.add(name);
  }

  private static void run(String... lines)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    for (String line : lines) station.run(line);
    assertFalse(out.toString().contains("error"), out.toString());
  }

  private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
  private static final List<String> added = new ArrayList<>();
  private static int port;
}
