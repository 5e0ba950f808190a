package com.tridium.platcrypto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.baja.sys.Sys;
import javax.baja.web.BServerPort;
import javax.baja.web.BWebService;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.jetty.BJettyWebServer;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.BPlatformServiceContainer;

/**
 * The certificate manager service in the station: its stores under the station home, a self-signed
 * server certificate and a signing request made through it, and the web service's TLS server
 * presenting that certificate to a client on this machine.
 */
class BCertManagerServiceTest
{
  @BeforeAll
  static void start() throws Exception
  {
    container = new BPlatformServiceContainer();
    Sys.getStation().getServices().add("CertTestPlatformServices", container);
    service = new BCertManagerService();
    container.add("CertManagerService", service);
  }

  @AfterAll
  static void stop() throws Exception
  {
    if (web != null) Sys.getStation().getServices().remove(web);
    Sys.getStation().getServices().remove(container);
    if (service.getKeyStore().containsAlias(ALIAS))
    {
      service.getKeyStore().deleteEntry(ALIAS);
      service.getKeyStore().save();
    }
  }

  @Test
  void generatesACertificateAndRequestThatTheWebServerPresents() throws Exception
  {
    ICoreCryptoManager mgr = service.getCoreCryptoManager();
    Date now = new Date();
    int id = mgr.generateSelfSignedCert(new NCertificateParameters(ALIAS, "CN=localhost,O=Test", "CN=localhost,O=Test",
      now, new Date(now.getTime() + 86400000L), 2048, KeyPurpose.SERVER_CERT, "localhost,127.0.0.1", null, null));
    for (int i = 0; i < 300 && mgr.getCertGenerationStatus(id) == ICoreCryptoManager.STATUS_PENDING; i++) Thread.sleep(100);
    assertEquals(ICoreCryptoManager.STATUS_DONE, mgr.getCertGenerationStatus(id));

    // the key store is the file under the station home, and lists the certificate as a server one
    assertEquals(new File(SecurityInitializer.getSecurityDir(), "keystore.p12").getPath(),
      SecurityInitializer.getInstance().getSecurityInfoProvider().getKeyStorePath());
    X509Certificate cert = service.getKeyStore().getCertificate(ALIAS);
    assertNotNull(cert);
    assertTrue(CertUtils.isServerCertificate(cert));
    assertTrue(Collections.list(service.getKeyStore().aliases()).contains(ALIAS));
    assertNotNull(service.getUserTrustStore());
    assertTrue(service.getSystemTrustStore().size() > 0);

    NPKCS10CertificationRequest csr = mgr.generateCSR(ALIAS, null);
    assertTrue(csr.verify());
    assertEquals(cert.getSubjectX500Principal().getName(), new javax.security.auth.x500.X500Principal(csr.getSubjectDN().getEncoded()).getName());
    assertEquals(NPKCS10CertificationRequest.make(csr.toPem()).getSubject(), csr.getSubject());

    // the web service's TLS server presents it
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    web = new BWebService();
    web.setBoolean(BWebService.httpEnabled, false, null);
    web.setBoolean(BWebService.httpsEnabled, true, null);
    BServerPort p = new BServerPort(port);
    web.set(BWebService.httpsPort, p, null);
    ((BServerPort)web.get(BWebService.httpsPort)).setBoolean(BServerPort.bindToLoopback, true, null);
    web.setString(BWebService.httpsCert, ALIAS, null);
    web.add("JettyWebServer", new BJettyWebServer());
    Sys.getStation().getServices().add("CertTestWebService", web);

    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    X509Certificate presented = null;
    for (int i = 0; i < 100 && presented == null; i++)
    {
      try (SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket("127.0.0.1", port))
      {
        s.startHandshake();
        presented = (X509Certificate)s.getSession().getPeerCertificates()[0];
      }
      catch (java.io.IOException e)
      {
        Thread.sleep(100);
      }
    }
    assertEquals(cert, presented);
    assertFalse(CertUtils.isCACertificate(presented));
  }

  /** The platform crypto spy page is listed under the spy root and writes the trust stores of the running service. */
  @Test
  void theCryptoSpyPageIsUnderTheSpyRoot() throws Exception
  {
    assertTrue(java.util.Arrays.asList(javax.baja.spy.Spy.ROOT.list()).contains("cryptoPlatform"));
    javax.baja.spy.Spy page = javax.baja.spy.Spy.resolve("cryptoPlatform");
    java.io.StringWriter out = new java.io.StringWriter();
    page.write(new javax.baja.spy.SpyWriter(out));
    assertTrue(page instanceof com.tridium.platcrypto.spy.CryptoPlatformPage && out.toString().length() > 0, out.toString());
  }

  private static final String ALIAS = "certtest-server";
  private static BPlatformServiceContainer container;
  private static BCertManagerService service;
  private static BWebService web;
}
