package com.tridium.clientCertAuth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.ToIntFunction;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BICredentials;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;

import org.junit.jupiter.api.Test;

import com.tridium.authn.BAuthenticationService;
import com.tridium.clientCertAuth.BClientCertAuthScheme;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.workbench.auth.WbAuthenticationClient;
import com.tridium.workbench.shell.BNiagaraWbShell;

/**
 * The workbench's login for a client certificate scheme: its dialog handler's pane shows the user
 * and offers the client certificates of the key store (the certificate select field editor); the
 * credentials name the chosen one.
 */
class BClientCertWbDialogHandlerTest
{
  @Test
  void loginPaneGivesTheUserAndTheChosenCertificate() throws Exception
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair pair = CertUtils.generateKeyPair(2048);
    X509Certificate cert = CertUtils.generateSelfSignedCert(new NCertificateParameters("wbcarol", "CN=carol", "CN=carol",
      from, to, 2048, KeyPurpose.CLIENT_CERT, null, null, null), pair);
    ICoreKeyStore ks = CoreCryptoManager.get().getKeyStore();
    ks.setKeyEntry("wbcarol", pair.getPrivate(), null, new X509Certificate[] { cert });
    String oldHome = System.setProperty("user.home", Files.createTempDirectory("wbcert").toString());
    ToIntFunction<BDialog> oldResponder = BDialog.responder;
    BDialog.responder = d -> BDialog.OK;
    BClientCertAuthScheme scheme = new BClientCertAuthScheme();
    BAuthenticationService authn = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    BAuthenticationService added = null;
    if (authn == null) Sys.getStation().getServices().add("WbCertAuthenticationService", authn = added = new BAuthenticationService());
    authn.getAuthenticationSchemes().add("WbClientCertScheme", scheme);
    // the station's crypto manager, which the pane's certificate list reads
    BPlatformServiceContainer platform = new BPlatformServiceContainer();
    Sys.getStation().getServices().add("WbCertPlatformServices", platform);
    platform.add("CertManagerService", new BCertManagerService());
    try
    {
      BCertificateAliasCredential seed = new BCertificateAliasCredential();
      seed.setUsername("carol");
      // the alias of the last login: chosen again only when the key store offers it as a client certificate
      seed.setCertificateAlias("wbcarol");
      BICredentials got = new WbAuthenticationClient(new BNiagaraWbShell())
        .requestInformation(new Realm(), BClientCertAuthScheme.SCHEME_NAME, 0, seed);
      assertEquals("carol", ((BCertificateAliasCredential)got).getUsername());
      assertEquals("wbcarol", ((BCertificateAliasCredential)got).getCertificateAlias());
    }
    finally
    {
      authn.getAuthenticationSchemes().remove(scheme);
      if (added != null) Sys.getStation().getServices().remove(added);
      Sys.getStation().getServices().remove(platform);
      BDialog.responder = oldResponder;
      System.setProperty("user.home", oldHome);
      ks.deleteEntry("wbcarol");
    }
  }

  static class Realm implements AuthenticationRealm
  {
    public BICredentials makeCredentials() { return new BCertificateAliasCredential(); }
    public void setCredentials(BICredentials c) {}
    public BICredentials getCredentials() { return null; }
    public String getAuthenticationRealmName() { return "ip:127.0.0.1|fox:"; }
    public String getAuthenticationScheme() { return BClientCertAuthScheme.SCHEME_NAME; }
  }
}
