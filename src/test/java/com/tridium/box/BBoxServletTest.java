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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import com.tridium.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
