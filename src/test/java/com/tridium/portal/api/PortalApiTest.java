/*
 * Runs the portal client against a local HTTP server on a system-chosen port. The server's single
 * handler records each request's path and body. It answers POST with 200 and an XML error element,
 * and every other method with 403 and no body. setUp points the portal.host system property at
 * that server and tearDown puts back the earlier value, so the test runs only between them. The
 * test then checks that connectivity fails, that the licence download leaves the licences folder
 * as it was, and that getLicenses and getCertificates throw PortalApiException.
 */
package com.tridium.portal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import com.tridium.portal.util.LicenseDownload;

import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licensing portal client against a stand-in of the portal on this machine (the portal.host
 * setting points there) that, as a licence server stand-in, refuses every request: the licence
 * download finds no connection and writes nothing; a request answered with an error fails with the
 * portal's message.
 */
class PortalApiTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back through getAddress when
    // portal.host is set; a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange ->
    {
      // Each request is recorded as its path, a space and its UTF-8 body, and the test later
      // searches these for the getByHostId call with its hostId and brand attributes.
      try (InputStream in = exchange.getRequestBody()) { requests.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
      boolean post = exchange.getRequestMethod().equals("POST");
      byte[] body = "<resp><error msg='not licensed: request refused'/></resp>".getBytes(StandardCharsets.UTF_8);
      // A response length of -1 means no body is sent, so only POST requests get the error
      // document written after this.
      exchange.sendResponseHeaders(post ? 200 : 403, post ? body.length : -1);
      if (post) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      exchange.close();
    });
    server.start();
    oldHost = System.getProperty("portal.host");
    System.setProperty("portal.host", "http://localhost:" + server.getAddress().getPort());
  }

  @AfterEach
  void tearDown()
  {
    server.stop(0);
    // Clears or restores portal.host so that later tests don't send requests to the stopped
    // server.
    if (oldHost == null) System.clearProperty("portal.host"); else System.setProperty("portal.host", oldHost);
  }

  @Test
  void theRefusingPortalGivesNoLicencesAndItsErrorsFailTheRequests() throws Exception
  {
    assertFalse(PortalApi.checkConnectivity());
    File licenses = new File(Sys.getNiagaraHome(), "security" + File.separator + "licenses");
    String[] before = licenses.list();
    LicenseDownload.main(new String[0]);
    // The listings are compared as strings, which also covers a missing folder: list() then
    // returns null both times and both sides print as null.
    assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(licenses.list()));

    PortalApiException e = assertThrows(PortalApiException.class, () -> PortalApi.getLicenses("host-1", "brand-1", null));
    assertEquals("not licensed: request refused", e.getMessage());
    assertTrue(requests.stream().anyMatch(r -> r.startsWith("/ws/license/api31/getByHostId") && r.contains("hostId=\"host-1\"") && r.contains("brand=\"brand-1\"")), requests.toString());
    assertThrows(PortalApiException.class, () -> PortalApi.getCertificates("host-1", "brand-1"));
  }

  private HttpServer server;
  private String oldHost;
  private final List<String> requests = new ArrayList<>();
}
