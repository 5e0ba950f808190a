package com.tridium.clientCertAuth.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BServerPort;
import javax.baja.web.BWebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.clientCertAuth.BClientCertAuthScheme;
import com.tridium.clientCertAuth.BClientCertAuthenticator;
import com.tridium.clientCertAuth.ClientCertAuthenticationInfo;
import com.tridium.clientCertAuth.ClientCertCallback;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NSigningParameters;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.jetty.BJettyWebServer;

import standin.BServletMount;

/**
 * Login by TLS client certificate: a user's certificate, signed by a CA, passes the servlet on to the
 * security check, and the scheme's login module signs the user in with it; a certificate of the same
 * CA that no user holds is refused.
 */
class ClientCertAuthServletTest
{
  @BeforeAll
  static void station() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    caPair = CertUtils.generateKeyPair(2048);
    caCert = CertUtils.generateSelfSignedCert(new NCertificateParameters("ca", "CN=Test CA", "CN=Test CA", from, to, 2048,
      KeyPurpose.CA_CERT, null, null, null), caPair);
    carolPair = CertUtils.generateKeyPair(2048);
    carolCert = signedClientCert("carol", carolPair, from, to);
    malloryPair = CertUtils.generateKeyPair(2048);
    malloryCert = signedClientCert("mallory", malloryPair, from, to);

    // the web server's certificate in the station's key store
    KeyPair serverPair = CertUtils.generateKeyPair(2048);
    X509Certificate serverCert = CertUtils.generateSelfSignedCert(new NCertificateParameters(SERVER_ALIAS, "CN=localhost",
      "CN=localhost", from, to, 2048, KeyPurpose.SERVER_CERT, "localhost", null, null), serverPair);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.setKeyEntry(SERVER_ALIAS, serverPair.getPrivate(), null, new X509Certificate[] { serverCert });
    ks.save();

    BComponent services = Sys.getStation().getServices();
    users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    if (users == null) services.add("CertUserService", users = addedUsers = new BUserService());
    authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (authn == null) services.add("CertAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    authn.getAuthenticationSchemes().add("ClientCertScheme", scheme = new BClientCertAuthScheme());
    addUser("carol", carolCert);
    addUser("certOps", caCert);   // the CA's certificate is a user's: a trust anchor of the TLS server

    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    web = new BWebService();
    web.setBoolean(BWebService.httpEnabled, false, null);
    web.setBoolean(BWebService.httpsEnabled, true, null);
    web.set(BWebService.httpsPort, new BServerPort(port), null);
    ((BServerPort)web.get(BWebService.httpsPort)).setBoolean(BServerPort.bindToLoopback, true, null);
    web.setString(BWebService.httpsCert, SERVER_ALIAS, null);
    web.add("JettyWebServer", new BJettyWebServer());
    BServletMount mount = new BServletMount();
    mount.setServletClass(ClientCertAuthServlet.class.getName());
    mount.setString(BServletMount.servletName, "clientCertAuth", null);
    services.add("CertWebService", web);
    services.add("CertServletMount", mount);
    servletMount = mount;
  }

  @AfterAll
  static void stop() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    services.remove(servletMount);
    services.remove(web);
    for (String u : new String[] { "carol", "certOps" }) if (users.get(u) != null) users.remove(u);
    authn.getAuthenticationSchemes().remove(scheme);
    if (addedUsers != null) services.remove(addedUsers);
    if (addedAuthn != null) services.remove(addedAuthn);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.deleteEntry(SERVER_ALIAS);
    ks.save();
  }

  @Test
  void signsInWithTheUsersCertificateAndRefusesAnUnknownOne() throws Exception
  {
    // the servlet finds the user of the TLS client certificate and sends the browser on to the security check
    HttpResponse<String> r = get(client(carolPair, carolCert), "/clientCertAuth/clientCertAuth");
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/j_security_check"), r.headers().toString());
    // a certificate of the same (trusted) CA that no user holds is refused
    r = get(client(malloryPair, malloryCert), "/clientCertAuth/clientCertAuth");
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/login?auth=fail"), r.headers().toString());

    // the security check's login: the scheme's login module checks the certificate against the user's
    BUser carol = users.getUser("carol");
    assertEquals(carol, authn.authenticate(null, carol, handler(carolCert), scheme));
    assertThrows(AuthenticationException.class, () -> authn.authenticate(null, carol, handler(malloryCert), scheme));
  }

  private static CallbackHandler handler(X509Certificate cert)
  {
    ClientCertAuthenticationInfo info = ClientCertAuthenticationInfo.make("carol", cert);
    return callbacks -> { for (Callback cb : callbacks) ((ClientCertCallback)cb).setAuthenticationInfo(info); };
  }

  private static X509Certificate signedClientCert(String name, KeyPair pair, Date from, Date to) throws Exception
  {
    X509Certificate self = CertUtils.generateSelfSignedCert(new NCertificateParameters(name, "CN=" + name, "CN=" + name,
      from, to, 2048, KeyPurpose.CLIENT_CERT, null, null, null), pair);
    NPKCS10CertificationRequest csr = NPKCS10CertificationRequest.make(CertUtils.generateCSR(self, pair.getPrivate()));
    NSigningParameters params = NSigningParameters.make(from, to);
    for (NX509Extension e : csr.getExtensions()) params.addExtension(e);
    return CertUtils.signCertificate(csr, NX509CertificateEntry.make("ca", new X509Certificate[] { caCert }, caPair.getPrivate()), params)
      .getCertificate();
  }

  private static void addUser(String name, X509Certificate cert)
  {
    BUser user = new BUser();
    user.setAuthenticationSchemeName(BClientCertAuthScheme.SCHEME_NAME);
    BClientCertAuthenticator a = new BClientCertAuthenticator();
    a.setCertificate(BX509Certificate.make(cert));
    user.setAuthenticator(a);
    users.add(name, user);
  }

  private static HttpClient client(KeyPair pair, X509Certificate cert) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("me", pair.getPrivate(), PW, new X509Certificate[] { cert, caCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PW);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    return HttpClient.newBuilder().sslContext(ctx).cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  private static HttpResponse<String> get(HttpClient c, String path) throws Exception
  {
    Exception last = null;
    for (int i = 0; i < 100; i++)
    {
      try
      {
        return c.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + path)).build(),
          HttpResponse.BodyHandlers.ofString());
      }
      catch (java.io.IOException e)
      {
        last = e;
        Thread.sleep(100);
      }
    }
    throw last;
  }

  private static final String SERVER_ALIAS = "clientCertTestServer";
  private static final char[] PW = "pw".toCharArray();
  private static KeyPair caPair, carolPair, malloryPair;
  private static X509Certificate caCert, carolCert, malloryCert;
  private static BUserService users, addedUsers;
  private static BAuthenticationService authn, addedAuthn;
  private static BClientCertAuthScheme scheme;
  private static BWebService web;
  private static BServletMount servletMount;
  private static int port;
}
