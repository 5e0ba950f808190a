package com.tridium.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Station;

/**
 * The web server as the station script builds it: web service, this server on a free localhost
 * port, a user, and a servlet "hello"; a module's servlet mounted by the host (the hierarchy one).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BJettyWebServerTest
{
  @BeforeAll
  static void station() throws Exception
  {
    port = freePort();
    run("add /Services UserService javax.baja.user.BUserService",
        "add /Services/UserService bob javax.baja.user.BUser",
        "set /Services/UserService/bob/authenticator password secret",
        "add /Services AuthenticationService com.tridium.authn.BAuthenticationService",
        "add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme",
        "add /Services WebService javax.baja.web.BWebService",
        "set /Services/WebService/httpPort publicServerPort " + port,
        "set /Services/WebService/httpPort bindToLoopback true",
        "add /Services/WebService JettyWebServer com.tridium.jetty.BJettyWebServer",
        "add /Services hello com.tridium.jetty.BHelloServlet",
        "set /Services/hello servletName hello");
  }

  @Test @Order(1)
  void startsAndServesLoggedInUsers() throws Exception
  {
    assertEquals("started", server().getServerState());
    assertEquals("hello bob", send("GET", "/hello", "bob:secret").body());
  }

  @Test @Order(2)
  void sendsRequestsWithoutLoginToTheLoginPage() throws Exception
  {
    HttpResponse<String> r = send("GET", "/hello", null);
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/login"));
    assertEquals(401, send("GET", "/hello", "bob:wrong").statusCode());
    assertEquals(401, send("GET", "/hello", "nobody:secret").statusCode());
  }

  @Test @Order(3)
  void refusesTraceAndSendsTheRootToTheOrdSpace() throws Exception
  {
    assertEquals(405, send("TRACE", "/hello", "bob:secret").statusCode());
    assertTrue(send("GET", "/", null).headers().firstValue("Location").orElse("").endsWith("/ord"));
  }

  @Test @Order(4)
  void marksDuplicateAndBadServletNamesInvalid() throws Exception
  {
    run("add /Services hello2 com.tridium.jetty.BHelloServlet",
        "set /Services/hello2 servletName hello",
        "add /Services hello3 com.tridium.jetty.BHelloServlet",
        "set /Services/hello3 servletName bad/name");
    assertTrue(((BHelloServlet)Station.resolve("/Services/hello")).getValidServletName());
    assertFalse(((BHelloServlet)Station.resolve("/Services/hello2")).getValidServletName());
    assertFalse(((BHelloServlet)Station.resolve("/Services/hello3")).getValidServletName());
  }

  @Test @Order(5)
  void keepsLoggedInSessionsAcrossARestart() throws Exception
  {
    HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hello/j_security_check"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("j_username=bob&j_password=secret")).build(), HttpResponse.BodyHandlers.ofString());
    String cookie = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("JSESSIONID"))
                     .findFirst().orElse("").replaceAll(";.*", "");
    assertEquals("hello bob", get("/hello", cookie).body());
    run("invoke /Services/WebService/JettyWebServer cacheSessionsAndRestart");
    assertEquals("hello bob", get("/hello", cookie).body());
  }

  @Test @Order(6)
  void showsItsStateOnTheSpyPages() throws Exception
  {
    StringWriter page = new StringWriter();
    Spy.ROOT.find("stationJetty").write(new SpyWriter(page));
    assertTrue(page.toString().contains("/Services/WebService/JettyWebServer"), page.toString());
    assertTrue(page.toString().contains("threadPool"), page.toString());
  }

  @Test @Order(6)
  void resizesItsThreadPoolWhileItRuns() throws Exception
  {
    List<Throwable> failures = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
    try
    {
      run("set /Services/WebService/JettyWebServer maxThreads 80", "set /Services/WebService/JettyWebServer minThreads 20",
          "set /Services/WebService/JettyWebServer threadIdleTimeout 45000", "wait 1");
    }
    finally
    {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    assertEquals(List.of(), failures);
    StringWriter page = new StringWriter();
    Spy.ROOT.find("stationJetty").write(new SpyWriter(page));
    Matcher pool = Pattern.compile("(\\d+)&lt;=\\d+&lt;=(\\d+)").matcher(page.toString());
    assertTrue(pool.find(), page.toString());
    assertEquals(60, Integer.parseInt(pool.group(2)) - Integer.parseInt(pool.group(1)));
    // a maximum below the minimum is refused by the server's validator, and the maximum stays
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Station(new PrintStream(out, true)).run("set /Services/WebService/JettyWebServer maxThreads 9");
    assertTrue(out.toString().contains("minThreads (20) must not be larger than maxThreads (9)"), out.toString());
    assertEquals(80, server().getMaxThreads());
  }

  @Test @Order(6)
  void aModulesServletAskedAtItsOwnRootListsItsRoots() throws Exception
  {
    // the hierarchy REST servlet, mounted as web-server.txt mounts it: its root lists the hierarchies
    run("add /Services HierarchyService javax.baja.hierarchy.BHierarchyService",
        "add /Services/HierarchyService Sites javax.baja.hierarchy.BHierarchy",
        "add /Services hierarchy standin.BServletMount",
        "set /Services/hierarchy servletClass com.tridium.hierarchy.HierarchyServlet",
        "set /Services/hierarchy servletName hierarchy");
    try
    {
      HttpResponse<String> r = send("GET", "/hierarchy", "bob:secret");
      assertEquals(200, r.statusCode(), r.body());
      assertTrue(r.body().startsWith("[{\"o\":") && r.body().contains("Sites"), r.body());
    }
    finally
    {
      Sys.getStation().getServices().remove("hierarchy");
      Sys.getStation().getServices().remove("HierarchyService");
    }
  }

  @Test @Order(7)
  void restartsOnTheNewPortWhenThePortChanges() throws Exception
  {
    int old = port;
    port = freePort();
    run("set /Services/WebService/httpPort publicServerPort " + port, "wait 3");
    assertEquals("hello bob", send("GET", "/hello", "bob:secret").body());
    assertThrows(ConnectException.class, () -> send("GET", "/hello", "bob:secret", old));
  }

  @Test @Order(8)
  void stopsWhenTheWebServiceGoes() throws Exception
  {
    Sys.getStation().getServices().remove("WebService");
    assertThrows(ConnectException.class, () -> send("GET", "/hello", "bob:secret"));
  }

  private static BJettyWebServer server()
  {
    return (BJettyWebServer)((BWebService)Sys.getService(BWebService.TYPE)).getWebServer();
  }

  private static void run(String... lines)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    for (String line : lines) station.run(line);
    assertFalse(out.toString().contains("error"), out.toString());
  }

  private static HttpResponse<String> send(String method, String path, String credentials) throws Exception
  {
    return send(method, path, credentials, port);
  }

  private static HttpResponse<String> send(String method, String path, String credentials, int port) throws Exception
  {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                                       .method(method, HttpRequest.BodyPublishers.noBody());
    if (credentials != null)
      b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(String path, String cookie) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Cookie", cookie).build(),
                       HttpResponse.BodyHandlers.ofString());
  }

  private static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
  private static int port;
}
