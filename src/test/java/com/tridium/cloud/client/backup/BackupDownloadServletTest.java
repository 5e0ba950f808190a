package com.tridium.cloud.client.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.web.BServerPort;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.web.BWebService;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloud.CloudPlatformStandIn;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.backup.ui.BCloudBackupDownloadNotificationHandler;
import com.tridium.cloud.client.sentience.BSentienceConnectorImpl;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.jetty.BJettyWebServer;
import com.tridium.workbench.shell.BNiagaraWbShell;

import standin.BServletMount;
import standin.Station;

/**
 * The backup download servlet, mounted in the station's web server (on free localhost ports) as the
 * host mounts a module's servlet: behind the backup service's licence check (the connector is
 * connected directly) it reads a backup of the localhost cloud platform stand-in, gives its key info
 * and streams it decrypted over TLS only, and sends a wrong passkey to its invalid-key page.
 */
class BackupDownloadServletTest
{
  @BeforeAll
  static void setUp() throws Exception
  {
    platform = new CloudPlatformStandIn();
    BComponent services = Sys.getStation().getServices();
    connector = new BCloudConnector();
    BSentienceConnectorImpl impl = new BSentienceConnectorImpl();
    connector.add("sentience", impl);
    services.add("DownloadCloudConnector", connector);
    backupService = new BCloudBackupService();
    services.add("DownloadCloudBackupService", backupService);
    impl.setSystemType("N4Test");
    impl.setDeviceAuthenticationUrl(platform.getUrl());
    impl.setRegistrationUrl(platform.getUrl());
    platform.register(impl.getSystemId(), impl.getSystemPublicKey());
    // behind the connector's licence check: connected while out of the station, then started (and faulted) again
    services.remove(connector);
    impl.connect();
    services.add("DownloadCloudConnector", connector);
    backupService.setBackupUrl(platform.getUrl());
    new BCloudCreateBackupJob("127.0.0.1", "tester", "to download", "automatic").run(null);
    backup = platform.backups.get(platform.backups.size() - 1);

    // the web server's certificate, a user, and the web service with the servlet mounted
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair pair = CertUtils.generateKeyPair(2048);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.setKeyEntry(SERVER_ALIAS, pair.getPrivate(), null, new X509Certificate[] { CertUtils.generateSelfSignedCert(
      new NCertificateParameters(SERVER_ALIAS, "CN=localhost", "CN=localhost", from, to, 2048, KeyPurpose.SERVER_CERT, "localhost", null, null), pair) });
    ks.save();
    addService("UserService", "add /Services UserService javax.baja.user.BUserService");
    run("add /Services/UserService backupAdmin javax.baja.user.BUser", "set /Services/UserService/backupAdmin/authenticator password Backup.Pass1");
    addService("AuthenticationService", "add /Services AuthenticationService com.tridium.authn.BAuthenticationService",
               "add /Services/AuthenticationService DigestScheme com.tridium.authn.BDigestAuthenticationScheme");
    addService("HistoryService", "add /Services HistoryService javax.baja.history.BHistoryService");
    addService("AuditHistoryService", "add /Services AuditHistoryService com.tridium.history.audit.BAuditHistoryService");
    try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) { httpPort = s.getLocalPort(); httpsPort = t.getLocalPort(); }
    web = new BWebService();
    web.set(BWebService.httpPort, new BServerPort(httpPort), null);
    ((BServerPort)web.get(BWebService.httpPort)).setBoolean(BServerPort.bindToLoopback, true, null);
    web.setBoolean(BWebService.httpsEnabled, true, null);
    web.set(BWebService.httpsPort, new BServerPort(httpsPort), null);
    ((BServerPort)web.get(BWebService.httpsPort)).setBoolean(BServerPort.bindToLoopback, true, null);
    web.setString(BWebService.httpsCert, SERVER_ALIAS, null);
    web.add("JettyWebServer", new BJettyWebServer());
    services.add("DownloadWebService", web);
    mount = new BServletMount();
    mount.setServletClass(BackupDownloadServlet.class.getName());
    mount.setString(BServletMount.servletName, "cloudBackup", null);
    services.add("CloudBackupDownload", mount);
  }

  @AfterAll
  static void tearDown() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(mount);
    services.remove(web);
    ((BComponent)services.get("UserService")).remove("backupAdmin");
    for (int i = added.size() - 1; i >= 0; i--) services.remove(added.get(i));
    services.remove(backupService);
    services.remove(connector);
    platform.close();
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.deleteEntry(SERVER_ALIAS);
    ks.save();
  }

  @Test
  void givesKeyInfoAndStreamsTheBackupDecryptedOverTlsOnly() throws Exception
  {
    String id = backup.getString("id");
    byte[] data = Base64.getDecoder().decode(backup.getString("data"));

    // the key info is the header of the encrypted backup, over TLS only
    HttpResponse<byte[]> r = send("https", "GET", "/cloudBackup/" + id + "?filter=keyinfo", null);
    assertEquals(200, r.statusCode());
    JSONObject header = CipherStreams.makeDecrypter().readHeader(new DataInputStream(new ByteArrayInputStream(data)));
    JSONObject info = new JSONObject(new String(r.body(), StandardCharsets.UTF_8));
    assertEquals(header.getString("salt"), info.getString("salt"));
    assertEquals(header.getInt("iterationCount"), info.getInt("iterationCount"));
    assertEquals(500, send("http", "GET", "/cloudBackup/" + id + "?filter=keyinfo", null).statusCode());

    // the backup streamed decrypted with its passkey: the station's zip, under the dist file name
    String key = Base64.getEncoder().encodeToString(platform.unwrapDataKey(backup));
    r = send("https", "POST", "/cloudBackup/" + id, "value=" + URLEncoder.encode(key, "UTF-8") + "&process=true");
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Disposition").orElse("").endsWith(id + ".dist"), r.headers().toString());
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) { assertNotNull(zip.getNextEntry()); }
    // not over a plain connection; the encrypted file may pass
    assertEquals(500, send("http", "POST", "/cloudBackup/" + id, "value=" + URLEncoder.encode(key, "UTF-8") + "&process=true").statusCode());
    assertEquals(data.length, send("http", "POST", "/cloudBackup/" + id, "value=&process=false").body().length);

    // a wrong passkey is sent to the invalid-key page
    String wrong = Base64.getEncoder().encodeToString(new byte[32]);
    r = send("https", "POST", "/cloudBackup/" + id, "value=" + URLEncoder.encode(wrong, "UTF-8") + "&process=true");
    assertEquals(302, r.statusCode());
    String page = r.headers().firstValue("Location").orElse("");
    assertTrue(page.endsWith("/cloudBackup/" + id + "?error=invalidkey"), page);
    r = send("https", "GET", URI.create(page).getRawPath() + "?error=invalidkey", null);
    assertEquals(200, r.statusCode());
    assertTrue(new String(r.body(), StandardCharsets.UTF_8).contains("window.history.back()"));
  }

  @Test
  void workbenchSavesEachBackupOfTheNotification(@TempDir Path dir) throws Exception
  {
    // the workbench's cookies hold its web session on the station (signed in once)
    CookieHandler before = CookieHandler.getDefault();
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    try
    {
      HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + httpPort + "/cloudBackup/?error=invalidkey").openConnection();
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("backupAdmin:Backup.Pass1".getBytes(StandardCharsets.UTF_8)));
      assertEquals(200, c.getResponseCode());
      String id = backup.getString("id");
      BCloudBackupDownloadNotification n = new BCloudBackupDownloadNotification();
      n.add(null, new BCloudBackupDownloadInfo("http://localhost:" + httpPort + "/cloudBackup/" + id, id + ".edist"));
      BNiagaraWbShell shell = new BNiagaraWbShell();
      shell.hyperlink(BOrd.make("station:|slot:/Services"));
      BDirectoryChooser.setChosen(BOrd.make("file:" + dir.toAbsolutePath()));
      new BCloudBackupDownloadNotificationHandler().handle(shell, n, null);
      // over a plain connection the file is saved as the cloud keeps it, encrypted
      assertArrayEquals(Base64.getDecoder().decode(backup.getString("data")), Files.readAllBytes(dir.resolve(id + ".edist")));
    }
    finally
    {
      BDirectoryChooser.setChosen(null);
      CookieHandler.setDefault(before);
    }
  }

  /** A request of the signed-in user (Basic) to the station's web server. */
  private static HttpResponse<byte[]> send(String scheme, String method, String path, String form) throws Exception
  {
    URI uri = URI.create(scheme + "://localhost:" + (scheme.equals("https") ? httpsPort : httpPort) + path);
    HttpRequest.Builder b = HttpRequest.newBuilder(uri)
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("backupAdmin:Backup.Pass1".getBytes(StandardCharsets.UTF_8)));
    if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded");
    b.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
    java.io.IOException last = null;
    for (int i = 0; i < 100; i++)
    {
      try { return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray()); }
      catch (java.io.IOException e) { last = e; Thread.sleep(100); }   // the web server is still starting
    }
    throw last;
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

  private static HttpClient makeClient()
  {
    try
    {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { new X509TrustManager()
      {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      } }, null);
      return HttpClient.newBuilder().sslContext(ctx).followRedirects(HttpClient.Redirect.NEVER).build();
    }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static final String SERVER_ALIAS = "backupDownloadServer";
  private static final HttpClient client = makeClient();
  private static final List<String> added = new ArrayList<>();
  private static CloudPlatformStandIn platform;
  private static BCloudConnector connector;
  private static BCloudBackupService backupService;
  private static JSONObject backup;
  private static BWebService web;
  private static BServletMount mount;
  private static int httpPort, httpsPort;
}
