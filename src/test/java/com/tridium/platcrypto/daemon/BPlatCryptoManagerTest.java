package com.tridium.platcrypto.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.baja.naming.BIpHost;
import javax.baja.security.BUsernameAndPassword;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platform.daemon.BDaemonSession;

/**
 * The crypto manager of a remote platform, over a session to the stand-in daemon on this machine:
 * the daemon makes a self-signed certificate in its own key store, gives a signing request for it,
 * hands the key back encrypted with the session's shared key, and keeps a trusted certificate.
 */
class BPlatCryptoManagerTest
{
  @TempDir Path dir;
  standin.PlatformDaemon daemon;
  BDaemonSession session;

  @BeforeEach void start() throws Exception
  {
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    session = new BDaemonSession("platform", new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"));
    session.connect();
  }

  @AfterEach void stop() { session.close(); daemon.stop(); }

  @Test void generatesCertificateAndCsrOnThePlatform() throws Exception
  {
    BPlatCryptoManager mgr = new BPlatCryptoManager(session);
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    int id = mgr.generateSelfSignedCert(new NCertificateParameters("platformtls", "CN=platform.local", "CN=platform.local",
      from, to, 2048, KeyPurpose.SERVER_CERT, "localhost", null, null));
    int status = ICoreCryptoManager.STATUS_PENDING;
    for (int i = 0; i < 300 && status == ICoreCryptoManager.STATUS_PENDING; i++)
    {
      Thread.sleep(100);
      status = mgr.getCertGenerationStatus(id);
    }
    assertEquals(ICoreCryptoManager.STATUS_DONE, status);

    ICoreKeyStore keyStore = mgr.getKeyStore();
    assertTrue(Collections.list(keyStore.aliases()).contains("platformtls"));
    assertTrue(keyStore.isKeyEntry("platformtls"));
    X509Certificate cert = keyStore.getCertificate("platformtls");
    assertEquals("CN=platform.local", cert.getSubjectX500Principal().getName());
    assertTrue(CertUtils.isValidServerCert("platformtls", keyStore));

    // the key comes back encrypted with the shared key and matches the certificate
    assertTrue(CertUtils.matches((PrivateKey)keyStore.getKey("platformtls", null), cert));

    NPKCS10CertificationRequest csr = mgr.generateCSR("platformtls", null);
    assertEquals("CN=platform.local", csr.getSubject());
    assertTrue(csr.verify());

    // a certificate kept in the platform's user trust store is there after a save
    mgr.getUserTrustStore().setCertificateEntry("trustedplatform", cert);
    mgr.getUserTrustStore().save();
    assertTrue(mgr.getUserTrustStore().isCertificateEntry("trustedplatform"));
    assertTrue(dir.resolve("daemon/security/userTrustStore.p12").toFile().isFile());

    // the daemon refuses a request for a key entry it does not hold
    assertThrows(Exception.class, () -> mgr.generateCSR("noSuchAlias", null));
  }
}
