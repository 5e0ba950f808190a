/*
 * Checks the web chart data servlet end to end over HTTP: a station is given a user, digest
 * authentication, a loopback-bound web server on a free port and a servlet mount, and requests
 * with Basic credentials then fetch a graph's records. Setup and teardown run once for the whole
 * class, so all the tests share the same port and services. Each response body holds one JSON
 * record per line, and a regex pulls out each record's value. Unsupported Accept types are
 * expected to answer 406 and unknown paths 404.
 */
package com.tridium.seriestransform.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.tridium.seriestransform.TransformSchemeTest;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The web chart data servlet, served by the web server on a free localhost port, answers a graph's
 * records as JSON lines.
 */
class SeriesTransformWebChartQueryServletTest
{
  @BeforeAll
  static void station() throws Exception
  {
    TransformSchemeTest.buildGraph();
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the web
    // server can bind that same number.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Station commands print their results to this buffer, which is then searched for error
    // output.
    Station station = new Station(new PrintStream(out, true));
    // The commands run in order, because each one adds or sets a component under a path an earlier
    // one has made: the user bob with password "secret", authentication, the web server on the
    // chosen port bound to loopback, and the servlet mounted under the name "seriesTransform".
    for (String line : new String[] {
      "add /Services UserService javax.baja.user.BUserService",
      "add /Services/UserService bob javax.baja.user.BUser",
      "set /Services/UserService/bob/authenticator password secret",
      "add /Services AuthenticationService com.tridium.authn.BAuthenticationService",
      "add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme",
      "add /Services WebService javax.baja.web.BWebService",
      "set /Services/WebService/httpPort publicServerPort " + port,
      "set /Services/WebService/httpPort bindToLoopback true",
      "add /Services/WebService JettyWebServer com.tridium.jetty.BJettyWebServer",
      "add /Services chart standin.BServletMount",
      "set /Services/chart servletClass " + SeriesTransformWebChartQueryServlet.class.getName(),
      "set /Services/chart servletName seriesTransform" })
      station.run(line);
    // Fails setup, showing the whole command output, if any command reported an error.
    assertFalse(out.toString().contains("error"), out.toString());
  }

  @AfterAll
  static void remove()
  {
    // Removes the services in reverse of the order they were added, and the graph last.
    Sys.getStation().getServices().remove("chart");
    Sys.getStation().getServices().remove("WebService");
    Sys.getStation().getServices().remove("AuthenticationService");
    Sys.getStation().getServices().remove("UserService");
    TransformSchemeTest.removeGraph();
  }

  @Test
  void answersTheGraphRecordsAsJsonLines() throws Exception
  {
    // With no time range in the ord, the v1 web chart media type gets two records back, with the
    // values 6 and 15.
    HttpResponse<String> r = get("station:|slot:/graph", "application/vnd.webChart.v1+json");
    assertEquals(200, r.statusCode());
    String[] lines = r.body().split("\n");
    assertEquals(2, lines.length, r.body());
    assertEquals(6, value(lines[0]));
    assertEquals(15, value(lines[1]));
  }

  @Test
  void limitsTheHistoriesToTheTimeRangeOfTheOrd() throws Exception
  {
    // The range runs from one hour after BASE to two hours after BASE, and only the record with
    // the value 15 falls inside it.
    String start = BAbsTime.make(TransformSchemeTest.BASE + TransformSchemeTest.HOUR).encodeToString();
    String end = BAbsTime.make(TransformSchemeTest.BASE + 2 * TransformSchemeTest.HOUR).encodeToString();
    HttpResponse<String> r = get("station:|slot:/graph|view:?start=" + start + ";end=" + end, "application/json");
    assertEquals(200, r.statusCode());
    assertEquals(1, r.body().split("\n").length, r.body());
    assertEquals(15, value(r.body()));
  }

  @Test
  void refusesOtherMediaTypesAndPaths() throws Exception
  {
    // The servlet accepts application/json and the v1 web chart type; plain HTML and a v2 type are
    // refused with 406, and a path other than "data" gives 404.
    assertEquals(406, get("station:|slot:/graph", "text/html").statusCode());
    assertEquals(406, get("station:|slot:/graph", "application/vnd.webChart.v2+json").statusCode());
    assertEquals(404, send("/seriesTransform/other", "application/json").statusCode());
  }

  private static double value(String line)
  {
    // The leading greedy ".*" makes the pattern match the last "value": in the line. For a line
    // ending in "value":15.0} the number 15.0 is kept. Because only digits and dots match, a
    // negative value leaves the line unchanged and parseDouble then throws.
    return Double.parseDouble(line.replaceAll(".*\"value\":([0-9.]+).*", "$1"));
  }

  private static HttpResponse<String> get(String ord, String accept) throws Exception
  {
    // The ord is escaped with SlotPath so that its pipes, colons and slashes fit in one path
    // segment after /seriesTransform/data/.
    return send("/seriesTransform/data/" + SlotPath.escape(ord), accept);
  }

  private static HttpResponse<String> send(String path, String accept) throws Exception
  {
    // Sends the Accept type under test, plus Basic credentials for the user bob made in setup, to
    // the loopback port.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
      .header("Accept", accept)
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Set once in station() and read by every request.
   */
  private static int port;
}
