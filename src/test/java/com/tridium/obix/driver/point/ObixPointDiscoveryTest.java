/*
 * Once for the class, this test adds the history and alarm services if the station lacks them, an
 * oBIX network, and a folder holding one numeric writable with fallback 21.5. It also starts a
 * localhost HTTP server whose /obix handler encodes whatever the network's server resolves for the
 * request path. The single test points a client at that server as its lobby and runs a point
 * discovery job. It then walks from the lobby to the folder's Flow point and checks its href,
 * contract, value and learned proxy type. The static fields carry the network, the HTTP server and
 * the names of services added here from setup to teardown.
 */
package com.tridium.obix.driver.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;
import com.tridium.obix.driver.point.ui.BObixPointManager;
import com.tridium.obix.driver.point.ui.ObixPointLearn;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.job.BJobState;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An oBIX client of this station's own oBIX server discovers its points. The server's licence
 * check refuses (its servlet answers 403), so an HTTP handler on localhost serves what the servlet
 * serves behind the check: the server resolves the href through its lobby and the oBIX encoder
 * writes the target. The point manager's learn then offers the proxy type for a discovered point.
 */
class ObixPointDiscoveryTest
{
  @BeforeAll
  static void station() throws Exception
  {
    // Each pair is a service slot name and its class; a service is created reflectively only when
    // the station has no slot of that name, and the name is recorded in added so teardown removes
    // just what this setup put in.
    for (String[] svc : new String[][] { { "HistoryService", "javax.baja.history.BHistoryService" }, { "AlarmService", "javax.baja.alarm.BAlarmService" } })
      if (Sys.getStation().getServices().get(svc[0]) == null)
      {
        Sys.getStation().getServices().add(svc[0], (javax.baja.sys.BValue)Class.forName(svc[1]).getConstructor().newInstance());
        added.add(svc[0]);
      }
    network = new BObixNetwork();
    Sys.getStation().getDrivers().add("ObixDisc", network);
    BNumericWritable flow = new BNumericWritable();
    flow.set("fallback", new BStatusNumeric(21.5));
    BComponent points = new BComponent();
    points.add("Flow", flow);
    Sys.getStation().getDrivers().add("ObixPoints", points);
    // Port 0 lets the operating system choose a free port; the handler and the test read the
    // chosen port back through getAddress().
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/obix", ex -> {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try
      {
        String path = ex.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + (path.endsWith("/") ? path : path + '/');
        ObixEncoder enc = new ObixEncoder("/obix", base, buf);
        // The server resolves the request path to an object through its lobby, and the encoder
        // writes into buf rather than the response, so the byte count is known before headers go
        // out.
        enc.encode(network.getServer().resolve(path, null));
        enc.commit();
        // sendResponseHeaders needs the body length up front, which is why the output is buffered
        // first.
        ex.sendResponseHeaders(200, buf.size());
      }
      catch (Exception x) { ex.sendResponseHeaders(500, -1); }
      // The response body is closed on both paths, which ends the exchange.
      try (OutputStream out = ex.getResponseBody()) { buf.writeTo(out); }
    });
    http.start();
  }

  @AfterAll
  static void remove()
  {
    // stop(0) closes the listener without waiting for open exchanges.
    http.stop(0);
    Sys.getStation().getDrivers().remove("ObixDisc");
    Sys.getStation().getDrivers().remove("ObixPoints");
    // Only services this class created are removed, so ones the station already had stay in place.
    for (String name : added) Sys.getStation().getServices().remove(name);
  }

  @Test
  void clientDiscoversTheServersPoints() throws Exception
  {
    BObixClient client = new BObixClient();
    network.add("Self", client);
    // The lobby URL ends in a slash so the client resolves relative hrefs under /obix/.
    client.set(BObixClient.lobby, BString.make("http://127.0.0.1:" + http.getAddress().getPort() + "/obix/"));

    // The value from get() is cast to the discovery job; join is given 10000 and must return true
    // before the state is checked.
    BObixPointDiscoveryJob job = (BObixPointDiscoveryJob)client.getPoints().submitPointDiscoveryJob().get();
    assertTrue(job.join(10000));
    assertEquals(BJobState.success, job.getJobState());
    BObixPointDiscoveryResult lobby = job.getResult();
    assertEquals("obix:Lobby", lobby.getIs());
    // Child hrefs come back with the /obix prefix, so the config child is matched as
    // /obix/config/.
    assertTrue(Arrays.stream(lobby.getChildren(job)).anyMatch(k -> k.getHref().equals("/obix/config/")));

    // fetch takes a path relative to the lobby; the Flow child is picked from that folder's
    // children by its oBIX name.
    BObixPointDiscoveryResult flow = Arrays.stream(job.fetch(BString.make("config/Drivers/ObixPoints/")).getChildren(job))
      .filter(k -> k.getObixName().equals("Flow")).findFirst().orElseThrow();
    assertEquals("/obix/config/Drivers/ObixPoints/Flow/", flow.getHref());
    assertTrue(flow.getIs().contains("obix:Point"), flow.getIs());
    // The reported value is the 21.5 fallback set in setup.
    assertEquals("21.5", flow.getValue().toString());
    // The server marks no point writable, so the point manager's learn offers a numeric point first.
    assertEquals(BNumericPoint.TYPE, new ObixPointLearn(new BObixPointManager()).toTypes(flow)[0].getType());
  }

  /**
   * Set once in station() and shared by setup, the HTTP handler, the test and teardown.
   */
  static BObixNetwork network;
  static HttpServer http;
  /**
   * Names of the services this class created, for teardown.
   */
  static final java.util.List<String> added = new java.util.ArrayList<>();
}
