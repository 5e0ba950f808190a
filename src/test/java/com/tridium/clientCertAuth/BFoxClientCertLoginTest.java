package com.tridium.clientCertAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BX509Certificate;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.authn.AuthenticationClient;
import com.tridium.authn.BAuthenticationService;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NSigningParameters;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.fox.session.FoxSecureRequiredException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;

/**
 * Fox login by client certificate over a TLS socket pair on localhost: the client's handler sends the
 * user name, the station's handler reads it with the peer certificate, and the scheme's login module
 * signs the user in; a plain (not foxs) connection is refused before anything is sent.
 */
class BFoxClientCertLoginTest
{
  @BeforeAll
  static void station() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    caPair = CertUtils.generateKeyPair(2048);
    caCert = CertUtils.generateSelfSignedCert(new NCertificateParameters("ca", "CN=Fox CA", "CN=Fox CA", from, to, 2048,
      KeyPurpose.CA_CERT, null, null, null), caPair);
    carolPair = CertUtils.generateKeyPair(2048);
    X509Certificate self = CertUtils.generateSelfSignedCert(new NCertificateParameters("carol", "CN=carol", "CN=carol",
      from, to, 2048, KeyPurpose.CLIENT_CERT, null, null, null), carolPair);
    NPKCS10CertificationRequest csr = NPKCS10CertificationRequest.make(CertUtils.generateCSR(self, carolPair.getPrivate()));
    NSigningParameters params = NSigningParameters.make(from, to);
    for (NX509Extension e : csr.getExtensions()) params.addExtension(e);
    carolCert = CertUtils.signCertificate(csr, NX509CertificateEntry.make("ca", new X509Certificate[] { caCert }, caPair.getPrivate()), params)
      .getCertificate();

    BComponent services = Sys.getStation().getServices();
    users = (BUserService)Sys.findService(BUserService.TYPE).orElse(null);
    if (users == null) services.add("FoxCertUserService", users = addedUsers = new BUserService());
    authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (authn == null) services.add("FoxCertAuthenticationService", authn = addedAuthn = new BAuthenticationService());
    authn.getAuthenticationSchemes().add("FoxClientCertScheme", scheme = new BClientCertAuthScheme());
    BUser carol = new BUser();
    carol.setAuthenticationSchemeName(BClientCertAuthScheme.SCHEME_NAME);
    BClientCertAuthenticator a = new BClientCertAuthenticator();
    a.setCertificate(BX509Certificate.make(carolCert));
    carol.setAuthenticator(a);
    users.add("foxcarol", carol);
  }

  @AfterAll
  static void stop()
  {
    BComponent services = Sys.getStation().getServices();
    if (users.get("foxcarol") != null) users.remove("foxcarol");
    authn.getAuthenticationSchemes().remove(scheme);
    if (addedUsers != null) services.remove(addedUsers);
    if (addedAuthn != null) services.remove(addedAuthn);
  }

  @Test
  void signsInOverFoxsWithTheClientCertificate() throws Exception
  {
    SSLServerSocket server = (SSLServerSocket)context(caPair, caCert).getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    server.setNeedClientAuth(true);
    CompletableFuture<SSLSocket> accepted = CompletableFuture.supplyAsync(() ->
    {
      try { SSLSocket s = (SSLSocket)server.accept(); s.startHandshake(); return s; }
      catch (Exception e) { throw new RuntimeException(e); }
    });
    try (SSLSocket client = (SSLSocket)context(carolPair, carolCert).getSocketFactory().createSocket("localhost", server.getLocalPort()))
    {
      client.startHandshake();
      SSLSocket station = accepted.get();

      // the workbench's side: a foxs connection with carol's certificate sends her user name
      BFoxClientConnection conn = new BFoxClientConnection();
      conn.setUseFoxs(true);
      BFoxClientCertAuthnHandler clientHandler = new BFoxClientCertAuthnHandler();
      BCertificateAliasCredential credential = new BCertificateAliasCredential();
      credential.setUsername("foxcarol");
      clientHandler.setData(credential);
      clientHandler.handleAuthentication(session(conn, client), NO_CLIENT);

      // the station's side: the scheme's login module checks the peer's certificate against the user's
      BFoxClientCertCallbackHandler stationHandler = new BFoxClientCertCallbackHandler();
      stationHandler.setSession(session(null, station));
      BUser carol = users.getUser("foxcarol");
      assertEquals(carol, authn.authenticate(null, carol, stationHandler, scheme));
      assertEquals("foxcarol", stationHandler.getUsername());
      station.close();
    }
    finally
    {
      server.close();
    }

    // a plain fox connection is refused
    BFoxClientConnection plain = new BFoxClientConnection();
    assertThrows(FoxSecureRequiredException.class, () -> new BFoxClientCertAuthnHandler().handleAuthentication(session(plain, null), NO_CLIENT));
  }

  private static FoxSession session(Object conn, Socket socket)
  {
    return new FoxSession()
    {
      public Object conn() { return conn; }
      public String getRemoteHost() { return "localhost"; }
      public Socket getSocket() { return socket; }
    };
  }

  private static SSLContext context(KeyPair pair, X509Certificate cert) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("me", pair.getPrivate(), PW, cert == caCert ? new X509Certificate[] { cert } : new X509Certificate[] { cert, caCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PW);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    return ctx;
  }

  private static final AuthenticationClient NO_CLIENT = new AuthenticationClient()
  {
    public javax.baja.security.BIUserCredentials requestUsername(javax.baja.security.AuthenticationRealm realm) { return null; }
    public javax.baja.security.BICredentials requestInformation(javax.baja.security.AuthenticationRealm realm, String schemeName, int step, javax.baja.sys.BIObject seedInfo) { return null; }
  };

  private static final char[] PW = "pw".toCharArray();
  private static KeyPair caPair, carolPair;
  private static X509Certificate caCert, carolCert;
  private static BUserService users, addedUsers;
  private static BAuthenticationService authn, addedAuthn;
  private static BClientCertAuthScheme scheme;
}
