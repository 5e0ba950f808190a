package com.tridium.platcrypto.fox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.baja.firewall.BServerPort;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.MissingEncodingKeyException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.auth.BCertificateAliasCredentialFE;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.workbench.shell.BNiagaraWbShell;

/**
 * A remote certificate manager (the workbench's, on a station over fox): its requests go over the
 * crypto channel to the station's stores: the key store's entries are listed and read, a signing
 * request drawn, an entry deleted and a provider fetched by name.
 */
class BCryptoChannelTest
{
  @Test
  void remoteManagerWorksOnTheStationsKeyStore() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    BPlatformServiceContainer container = new BPlatformServiceContainer();
    services.add("CryptoFoxPlatformServices", container);
    BCertManagerService service = new BCertManagerService();
    container.add("CertManagerService", service);
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(port));
    services.add("CryptoFoxService", fox);
    BFoxSession session = BFoxSession.make(new BIpHost("localhost"), port, false, null);
    try
    {
      session.engageNoRetry("cryptoFoxTest");
      ChannelCryptoManager remote = new ChannelCryptoManager(session.getStationSpace().getRootComponent());
      // requests that carry secrets (a new certificate's key password) need the session's shared
      // key, which the stand-in fox session does not agree: refused
      Date now = new Date();
      NCertificateParameters params = new NCertificateParameters(ALIAS, "CN=remote", "CN=remote", now,
        new Date(now.getTime() + 86400000L), 2048, KeyPurpose.SERVER_CERT, "localhost", null, null);
      assertThrows(MissingEncodingKeyException.class, () -> remote.generateSelfSignedCert(params));
      ICoreCryptoManager local = service.getCoreCryptoManager();
      int id = local.generateSelfSignedCert(params);
      for (int i = 0; i < 300 && local.getCertGenerationStatus(id) == ICoreCryptoManager.STATUS_PENDING; i++) Thread.sleep(100);
      assertTrue(service.getKeyStore().containsAlias(ALIAS));
      assertTrue(Collections.list(remote.getKeyStore().aliases()).contains(ALIAS));
      assertEquals(service.getKeyStore().getCertificate(ALIAS), remote.getKeyStore().getCertificate(ALIAS));

      NPKCS10CertificationRequest csr = remote.generateCSR(ALIAS, null);
      assertTrue(csr.verify());
      remote.getKeyStore().deleteEntry(ALIAS);
      assertFalse(service.getKeyStore().containsAlias(ALIAS));

      // a provider asked for by name is that provider, not the first one listed
      String name = java.security.Security.getProviders()[1].getName();
      assertEquals(name, remote.getProviderInfo().getProvider(name).getName());
    }
    finally
    {
      session.disconnect();
      services.remove(fox);
      if (service.getKeyStore().containsAlias(ALIAS)) service.getKeyStore().deleteEntry(ALIAS);
      services.remove(container);
    }
  }

  /**
   * The credential editor in a shell on a station lists the station's client certificates over the
   * channel; a credential whose alias is not among them keeps that alias, not the one loaded before.
   */
  @Test
  void aliasEditorKeepsTheAliasOfEachCredentialItLoads() throws Exception
  {
    BComponent services = Sys.getStation().getServices();
    BPlatformServiceContainer container = new BPlatformServiceContainer();
    services.add("CryptoFoxPlatformServices", container);
    BCertManagerService service = new BCertManagerService();
    container.add("CertManagerService", service);
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    BFoxService fox = new BFoxService();
    fox.set(BFoxService.foxPort, new BServerPort(port));
    services.add("CryptoFoxService", fox);
    Date now = new Date();
    KeyPair pair = CertUtils.generateKeyPair(2048);
    service.getKeyStore().setKeyEntry(ALIAS, pair.getPrivate(), null, new X509Certificate[] { CertUtils.generateSelfSignedCert(
      new NCertificateParameters(ALIAS, "CN=client", "CN=client", now, new Date(now.getTime() + 86400000L), 2048, KeyPurpose.CLIENT_CERT, null, null, null), pair) });
    BOrd ord = BOrd.make("ip:localhost|fox:" + port + "|station:|slot:/");
    BCertificateAliasCredentialFE fe = new BCertificateAliasCredentialFE();
    new BNiagaraWbShell() { public BOrd getActiveOrd() { return ord; } }.setContent(fe);
    try
    {
      BCertificateAliasCredential listed = new BCertificateAliasCredential(), other = new BCertificateAliasCredential();
      listed.setCertificateAlias(ALIAS);
      other.setCertificateAlias("elsewhere");
      fe.loadValue(listed);
      fe.loadValue(other);
      assertEquals("elsewhere", ((BCertificateAliasCredential)fe.saveValue()).getCertificateAlias());
    }
    finally
    {
      ((BFoxSession)((BComponent)ord.get()).getSession()).disconnect();
      services.remove(fox);
      service.getKeyStore().deleteEntry(ALIAS);
      services.remove(container);
    }
  }

  private static final String ALIAS = "cryptofoxtest";
}
