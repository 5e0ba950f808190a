package com.tridium.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import com.tridium.box.analyzer.BBoxAnalyzer;
import com.tridium.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Station;

/**
 * The box service in a station with a web server on a free localhost port: frames POSTed to its
 * servlet are answered by the channels.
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
    addService("BoxService", "add /Services BoxService com.tridium.box.BBoxService");
    port = ((BWebService) Sys.getService(BWebService.TYPE)).getHttpPort().getPublicServerPort();
  }

  @AfterAll
  static void removeAdded()
  {
    for (int i = added.size() - 1; i >= 0; i--) Sys.getStation().getServices().remove(added.get(i));
  }

  @Test
  void answersASysRequestInAServerSession() throws Exception
  {
    JSONObject made = new JSONObject(post("{\"p\":\"box\",\"n\":7,\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\"make\",\"r\":1,\"b\":{}}]}").body());
    assertEquals("2.1", made.getString("v"));
    assertEquals(7, made.getLong("n"));
    String session = made.getJSONArray("m").getJSONObject(0).getString("b");
    assertTrue(session.startsWith("serverSession"), made.toString());

    JSONObject reply = new JSONObject(post("{\"p\":\"box\",\"id\":\"" + session + "\",\"m\":["
      + "{\"t\":\"rt\",\"c\":\"sys\",\"k\":\"hello\",\"r\":2,\"b\":{}},"
      + "{\"t\":\"rt\",\"c\":\"nosuch\",\"k\":\"hello\",\"r\":3,\"b\":{}}]}").body());
    JSONObject hello = reply.getJSONArray("m").getJSONObject(0);
    assertEquals("rp", hello.getString("t"));
    assertEquals("world", hello.getString("b"));
    assertEquals("e", reply.getJSONArray("m").getJSONObject(1).getString("t"));
  }

  @Test
  void aComponentSpaceSessionSendsAComponentsStateAndChangesAndCommitsTheClientsOps() throws Exception
  {
    run("add / BoxPoint javax.baja.control.BNumericWritable");
    try
    {
      JSONObject made = new JSONObject(post("{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\"make\",\"r\":1,\"b\":{}}]}").body());
      String session = made.getJSONArray("m").getJSONObject(0).getString("b");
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
      post("{\"p\":\"box\",\"m\":[]}");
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
      JSONObject made = new JSONObject(post("{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\"make\",\"r\":1,\"b\":{}}]}").body());
      String session = made.getJSONArray("m").getJSONObject(0).getString("b");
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

  /** One request of the "ssession" channel in the server session; its reply message. */
  private static JSONObject call(String session, String key, String body) throws Exception
  {
    JSONObject reply = new JSONObject(post("{\"p\":\"box\",\"id\":\"" + session + "\",\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\""
      + key + "\",\"r\":2,\"b\":{\"id\":\"" + session + "\",\"scid\":\"cs\"" + (body.isEmpty() ? "" : "," + body) + "}}]}").body());
    JSONObject m = reply.getJSONArray("m").getJSONObject(0);
    assertEquals("rp", m.getString("t"), reply.toString());
    return m;
  }

  @Test
  void resolvesAProjectedBqlQueryAsATableWithTypedColumns() throws Exception
  {
    run("add / BoxBqlPoint javax.baja.control.BNumericWritable");
    try
    {
      JSONObject made = new JSONObject(post("{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"ssession\",\"k\":\"make\",\"r\":1,\"b\":{}}]}").body());
      String session = made.getJSONArray("m").getJSONObject(0).getString("b");
      JSONObject reply = new JSONObject(post("{\"p\":\"box\",\"id\":\"" + session + "\",\"m\":[{\"t\":\"rt\",\"c\":\"ord\",\"k\":\"resolve\",\"r\":2,"
        + "\"b\":{\"o\":\"station:|slot:/|bql:select name, out from control:NumericWritable\",\"bo\":\"station:\"}}]}").body());
      String table = reply.getJSONArray("m").getJSONObject(0).toString();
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
    JSONObject reply = new JSONObject(post("{\"p\":\"box\",\"m\":[{\"t\":\"rt\",\"c\":\"sys\",\"k\":\"hello\",\"r\":1,\"b\":{}}]}").body());
    assertEquals("e", reply.getJSONArray("m").getJSONObject(0).getString("t"));
  }

  @Test
  void answersGoneWhenTheServletIsDisabled() throws Exception
  {
    run("set /Services/BoxService/servlet enabled false");
    try
    {
      assertEquals(410, post("{\"p\":\"box\",\"m\":[]}").statusCode());
    }
    finally
    {
      run("set /Services/BoxService/servlet enabled true");
    }
  }

  private static HttpResponse<String> post(String frame) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/box/"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(frame)).build(), HttpResponse.BodyHandlers.ofString());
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
