package com.tridium.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserService;
import javax.baja.web.BServerPort;
import javax.baja.web.BWebService;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.jetty.BJettyWebServer;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;

import standin.SamlIdentityProvider;

/**
 * A SAML login through the station's saml web app: the service provider's request goes to the
 * identity provider stand-in on localhost, whose signed response, posted to the assertion consumer
 * service, maps the asserted attributes onto the user (the expiration read in the default format); a
 * response signed by another key is refused. The service provider's metadata is served too.
 */
class SAMLLoginRoundTripTest
{
  @BeforeAll
  static void station() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair serverPair = CertUtils.generateKeyPair(2048), spPair = CertUtils.generateKeyPair(2048);
    idpPair = CertUtils.generateKeyPair(2048);
    X509Certificate serverCert = CertUtils.generateSelfSignedCert(new NCertificateParameters(SERVER, "CN=localhost", "CN=localhost",
      from, to, 2048, KeyPurpose.SERVER_CERT, "localhost", null, null), serverPair);
    spCert = CertUtils.generateSelfSignedCert(new NCertificateParameters(SP, "CN=sp", "CN=sp", from, to, 2048,
      KeyPurpose.CLIENT_CERT, null, null, null), spPair);
    idpCert = CertUtils.generateSelfSignedCert(new NCertificateParameters(IDP, "CN=idp", "CN=idp", from, to, 2048,
      KeyPurpose.CLIENT_CERT, null, null, null), idpPair);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.setKeyEntry(SERVER, serverPair.getPrivate(), null, new X509Certificate[] { serverCert });
    ks.setKeyEntry(SP, spPair.getPrivate(), null, new X509Certificate[] { spCert });
    ks.save();
    CertManagerFactory.getInstance().getUserTrustStore().setCertificateEntry(IDP, idpCert);
    CertManagerFactory.getInstance().getUserTrustStore().save();

    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    idp = new SamlIdentityProvider("https://idp.localhost/", idpPair.getPrivate(), idpCert, spCert, "carol",
      Map.of("fullName", List.of("Carol Smith"), "email", List.of("carol@localhost"), "prototypeName", List.of("samlOperators"),
        "expiration", List.of("15-Mar-40 10:00:00 AM UTC"))).start();

    BComponent services = Sys.getStation().getServices();
    users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    if (users == null) services.add("SamlUserService", users = addedUsers = new BUserService());
    authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (authn == null) services.add("SamlAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    scheme = new BSAMLAuthenticationScheme();
    scheme.setEntityId("https://localhost:" + port + "/saml/");
    scheme.setIdpHostURL("http://localhost");
    scheme.setIdpHostPort(idp.getPort());
    scheme.setIdpLoginPath("/idp/login");
    scheme.setIdpCert(IDP);
    scheme.setSamlServerCert(SP);
    authn.getAuthenticationSchemes().add("samlScheme", scheme);
    users.getUserPrototypes().add("samlOperators", new BUserPrototype());
    BUser carol = new BUser();
    carol.setAuthenticationSchemeName(BSAMLAuthenticationScheme.SCHEME_NAME);
    users.add("carol", carol);

    web = new BWebService();
    web.setBoolean(BWebService.httpEnabled, false, null);
    web.setBoolean(BWebService.httpsEnabled, true, null);
    web.set(BWebService.httpsPort, new BServerPort(port), null);
    ((BServerPort)web.get(BWebService.httpsPort)).setBoolean(BServerPort.bindToLoopback, true, null);
    web.setString(BWebService.httpsCert, SERVER, null);
    web.add("JettyWebServer", new BJettyWebServer());
    services.add("SamlWebService", web);
  }

  @AfterAll
  static void stop() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(web);
    idp.stop();
    if (users.get("carol") != null) users.remove("carol");
    users.getUserPrototypes().remove("samlOperators");
    authn.getAuthenticationSchemes().remove(scheme);
    if (addedUsers != null) services.remove(addedUsers);
    if (addedAuthn != null) services.remove(addedAuthn);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.deleteEntry(SERVER);
    ks.deleteEntry(SP);
    ks.save();
    CertManagerFactory.getInstance().getUserTrustStore().deleteEntry(IDP);
    CertManagerFactory.getInstance().getUserTrustStore().save();
  }

  @Test
  void loginRoundTripMapsAttributesToTheUser() throws Exception
  {
    HttpClient browser = client();
    // the user of the SAML scheme is sent on to the service provider, which redirects to the identity provider
    HttpResponse<String> r = send(browser, post("/saml/prelogin", "j_username=carol"));
    assertEquals(302, r.statusCode());
    assertTrue(location(r).endsWith("/saml/samlrp"), location(r));
    r = send(browser, HttpRequest.newBuilder(URI.create(base() + "/saml/samlrp")).build());
    assertEquals(302, r.statusCode());
    assertTrue(location(r).startsWith("http://localhost:" + idp.getPort() + "/idp/login?SAMLRequest="), location(r));

    // the identity provider answers with a form that posts its signed response to the assertion consumer service
    r = send(browser, HttpRequest.newBuilder(URI.create(location(r))).build());
    assertEquals(200, r.statusCode(), r.body());
    Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(r.body());
    assertTrue(form.find(), r.body());
    assertEquals(base() + "/saml/assertionConsumerService", form.group(1));
    r = send(browser, HttpRequest.newBuilder(URI.create(form.group(1)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(form.group(2), StandardCharsets.UTF_8))).build());
    assertEquals(302, r.statusCode());
    assertTrue(location(r).endsWith("/j_security_check"), location(r));

    BUser carol = users.getUser("carol");
    assertEquals("Carol Smith", carol.getFullName());
    assertEquals("carol@localhost", carol.getEmail());
    assertEquals("samlOperators", carol.getPrototypeName());
    assertEquals(BAbsTime.make(Instant.parse("2040-03-15T10:00:00Z").toEpochMilli()), carol.getExpiration());
  }

  @Test
  void responseSignedByAnotherKeyIsRefused() throws Exception
  {
    HttpClient browser = client();
    send(browser, post("/saml/prelogin", "j_username=carol"));
    KeyPair other = CertUtils.generateKeyPair(2048);
    String forged = new SamlIdentityProvider("https://idp.localhost/", other.getPrivate(), idpCert, spCert, "mallory",
      Map.of("fullName", List.of("Mallory"))).response("_x", base() + "/saml/assertionConsumerService", scheme.getEntityId());
    HttpResponse<String> r = send(browser, post("/saml/assertionConsumerService",
      "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(forged.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));
    assertEquals(302, r.statusCode());
    assertTrue(location(r).endsWith("/login?auth=fail"), location(r));
    assertNull(users.getUser("mallory"));
  }

  @Test
  void servesServiceProviderMetadata() throws Exception
  {
    HttpResponse<String> r = send(client(), HttpRequest.newBuilder(URI.create(base() + "/saml/samlrp/metadata?scheme=samlScheme")).build());
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("entityID=\"" + scheme.getEntityId() + "\""), r.body());
    assertTrue(r.body().contains(Base64.getEncoder().encodeToString(spCert.getEncoded())), r.body());
    assertTrue(r.body().contains("Location=\"" + scheme.getEntityId() + "assertionConsumerService\""), r.body());
  }

  @Test
  void identityProviderEndpointRefusesWhileItsServiceIsNotOperational() throws Exception
  {
    // no licensed identity provider service runs in this station: its login endpoint answers 403
    HttpResponse<String> r = send(client(), HttpRequest.newBuilder(URI.create(base()
      + "/saml/idp/auth/httpredirect/cot/" + java.util.UUID.randomUUID() + "?SAMLRequest=x")).build());
    assertEquals(403, r.statusCode());
  }

  private static String base() { return "https://localhost:" + port; }

  private static HttpRequest post(String path, String form)
  {
    return HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
  }

  private static String location(HttpResponse<?> r) { return r.headers().firstValue("Location").orElse(""); }

  private static HttpClient client() throws Exception
  {
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    return HttpClient.newBuilder().sslContext(ctx).cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  private static HttpResponse<String> send(HttpClient c, HttpRequest req) throws Exception
  {
    Exception last = null;
    for (int i = 0; i < 100; i++)
    {
      try { return c.send(req, HttpResponse.BodyHandlers.ofString()); }
      catch (java.io.IOException e) { last = e; Thread.sleep(100); }
    }
    throw last;
  }

  private static final String SERVER = "samltestserver", SP = "samltestsp", IDP = "samltestidp";
  private static KeyPair idpPair;
  private static X509Certificate spCert, idpCert;
  private static SamlIdentityProvider idp;
  private static BUserService users, addedUsers;
  private static BAuthenticationService authn, addedAuthn;
  private static BSAMLAuthenticationScheme scheme;
  private static BWebService web;
  private static int port;
}
