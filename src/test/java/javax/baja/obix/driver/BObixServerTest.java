/*
 * Finds a free loopback port, then uses the station command script to add a web service with a web
 * server on that port and an oBIX network. When the station has no user service yet, the script
 * also adds one with user bob and a password, plus an authentication service. The tests reach the
 * servlet over real HTTP with basic authentication, and they also drive an oBIX client. Setup and
 * teardown run once per class. addedUsers records whether the user services were added here, so
 * teardown removes only what setup added.
 */
package javax.baja.obix.driver;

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
import java.util.Base64;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Station;

/**
 * The oBIX network as the station script builds it, with its servlet on the web server on a free
 * localhost port: the licence feature is refused, so the servlet answers 403.
 */
class BObixServerTest
{
  @BeforeAll
  static void station() throws Exception
  {
    // Binding port 0 gets a free port from the OS; the socket closes before the web server is told
    // to use that port.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // Checked before any script runs, so teardown knows whether the user and authentication
    // services are its own.
    addedUsers = Sys.getStation().getServices().get("UserService") == null;
    if (addedUsers)
      run("add /Services UserService javax.baja.user.BUserService",
          "add /Services/UserService bob javax.baja.user.BUser",
          "set /Services/UserService/bob/authenticator password secret",
          "add /Services AuthenticationService com.tridium.authn.BAuthenticationService",
          "add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme");
    // The port and the loopback binding are set on the web service before the server is added
    // beneath it.
    run("add /Services WebService javax.baja.web.BWebService",
        "set /Services/WebService/httpPort publicServerPort " + port,
        "set /Services/WebService/httpPort bindToLoopback true",
        "add /Services/WebService JettyWebServer com.tridium.jetty.BJettyWebServer",
        "add /Drivers ObixNetwork javax.baja.obix.driver.BObixNetwork");
  }

  @AfterAll
  static void remove()
  {
    Sys.getStation().getDrivers().remove("ObixNetwork");
    Sys.getStation().getServices().remove("WebService");
    // User and authentication services that were already there before the class ran are left in
    // place.
    if (!addedUsers) return;
    Sys.getStation().getServices().remove("AuthenticationService");
    Sys.getStation().getServices().remove("UserService");
  }

  @Test
  void unlicensedServerAnswersForbidden() throws Exception
  {
    HttpResponse<String> r = get("/obix/config/", "bob:secret");
    // The body is passed as the message, so a failed assertion shows the server's answer.
    assertEquals(403, r.statusCode(), r.body());
    // The network's server component reports the licence refusal as its fault cause.
    assertEquals("Server not licensed", ((BObixNetwork)Station.resolve("/Drivers/ObixNetwork")).getServer().get("faultCause").toString());
  }

  @Test
  void clientAttachToTheUnlicensedServerFailsAndLeavesItDetached() throws Exception
  {
    BObixClient client = new BObixClient();
    ((BObixNetwork)Station.resolve("/Drivers/ObixNetwork")).add("Client", client);
    // A ping with no lobby URI set faults the client with this cause.
    client.doPing();
    assertEquals("Configure Lobby URI", client.getFaultCause());

    // The lobby is the /obix/ path on the same loopback port the servlet answers on.
    client.set(BObixClient.lobby, javax.baja.sys.BString.make("http://127.0.0.1:" + port + "/obix/"));
    client.set(BObixClient.authUser, javax.baja.sys.BString.make("bob"));
    client.set(BObixClient.authPass, javax.baja.security.BPassword.make("secret"));
    client.doAttach();
    // The server answers 403, so the attach fails: the client stays detached, is down, and its
    // health records the status.
    assertTrue(client.getState().isDetached());
    assertTrue(client.isDown());
    assertTrue(client.getHealth().getLastFailCause().contains("HTTP 403"), client.getHealth().getLastFailCause());
  }

  static HttpResponse<String> get(String path, String credentials) throws Exception
  {
    HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
      .GET().build();
    return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
  }

  static void run(String... lines)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Station station = new Station(new PrintStream(out, true));
    // All lines of one call run in order on one Station that prints into the buffer; any printed
    // "error" fails the setup and shows the full output.
    for (String line : lines) station.run(line);
    assertFalse(out.toString().contains("error"), out.toString());
  }

  static int port;
  static boolean addedUsers;
}
