package com.tridium.platcrypto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.baja.naming.BOrd;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.BFileChooser;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.spy.CryptoPlatformPage;
import com.tridium.platcrypto.util.BPemFile;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.workbench.shell.BNiagaraWbShell;

/**
 * The workbench's certificate tools on the station's certificate manager: the manager view lists the
 * key store, the signer tool signs a request with a CA of the key store and saves the PEM chain, a
 * PEM file opens in its view, the new certificate dialog keeps the entry it would replace when the key's
 * password is cancelled, the jar signer signs a jar, the spy page shows the providers, and a TLS
 * connection to an untrusted server asks the user and stores the approved exemption.
 */
class CertificateToolsTest
{
  @BeforeAll
  static void start() throws Exception
  {
    container = new BPlatformServiceContainer();
    Sys.getStation().getServices().add("CertToolsPlatformServices", container);
    service = new BCertManagerService();
    container.add("CertManagerService", service);
    caPair = CertUtils.generateKeyPair(2048);
    caCert = CertUtils.generateSelfSignedCert(params(CA, "CN=Tools CA", KeyPurpose.CA_CERT), caPair);
    service.getKeyStore().setKeyEntry(CA, caPair.getPrivate(), CA_PASS.toCharArray(), new X509Certificate[] { caCert });
    certs = new File(Sys.getStationHome(), "certToolsTest");
    certs.mkdirs();
  }

  @AfterAll
  static void stop() throws Exception
  {
    service.getKeyStore().deleteEntry(CA);
    Sys.getStation().getServices().remove(container);
    for (File f : certs.listFiles()) f.delete();
    certs.delete();
  }

  @AfterEach
  void restore()
  {
    BDialog.responder = oldResponder;
    BFileChooser.responder = oldChooser;
  }

  @Test
  void managerViewListsTheKeyStore() throws Exception
  {
    BCertManagerView view = new BCertManagerView();
    view.loadValue(service);
    String tree = view.toTreeString();
    assertTrue(tree.contains("| " + CA + " | CN=Tools CA |"), tree);
    // the workbench's certificate manager tool opens the same view on the local manager
    view = new BCertManagerView();
    view.loadValue(new BCertManagerTool());
    tree = view.toTreeString();
    assertTrue(tree.contains("| " + CA + " | CN=Tools CA |"), tree);
  }

  @Test
  void signerToolSignsARequestAndSavesThePemChain() throws Exception
  {
    KeyPair pair = CertUtils.generateKeyPair(2048);
    X509Certificate self = CertUtils.generateSelfSignedCert(params("toolserver", "CN=toolserver", KeyPurpose.SERVER_CERT), pair);
    File csr = new File(certs, "toolserver.csr");
    try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(csr))) { w.writeObject(CertUtils.generateCSR(self, pair.getPrivate())); }
    File pem = new File(certs, "toolserver.pem");
    pem.createNewFile();
    Function<BFileChooser, BOrd> open = c -> BOrd.make("file:^certToolsTest/" + csr.getName());
    Function<BFileChooser, BOrd> save = c -> BOrd.make("file:^certToolsTest/" + pem.getName());
    BDialog.responder = d ->
    {
      // the user opens the request, picks the CA and gives its password, then presses OK
      BFileChooser.responder = open;
      find(d, BAbstractButton.class, b -> b.getCommand() instanceof BCertificateSignerDialog.OpenCsrCommand).press();
      find(d, BTextDropDown.class, t -> true).setText(CA);
      find(d, BPasswordField.class, t -> true).setText(CA_PASS);
      BFileChooser.responder = save;
      ((BCertificateSignerDialog)d).doOkButtonPressed(null);
      return BDialog.OK;
    };
    new BCertificateSignerTool().invoke(new BNiagaraWbShell());

    Collection<? extends java.security.cert.Certificate> chain;
    try (InputStream in = Files.newInputStream(pem.toPath()))
    {
      chain = CertificateFactory.getInstance("X.509").generateCertificates(in);
    }
    X509Certificate[] got = chain.toArray(new X509Certificate[0]);
    assertEquals(2, got.length);
    assertEquals(self.getSubjectX500Principal(), got[0].getSubjectX500Principal());
    got[0].verify(caCert.getPublicKey());
    assertEquals(caCert, got[1]);

    // the PEM file opens in the PEM file view, which shows what it holds
    Object file = BOrd.make("file:^certToolsTest/" + pem.getName()).get();
    assertInstanceOf(BPemFile.class, file);
    BPemFileView view = new BPemFileView();
    view.loadValue((BPemFile)file);
    assertTrue(view.editor.getText().contains("CN=Tools CA"), view.editor.getText());
  }

  @Test
  void newCertificateDialogKeepsTheEntryItWouldReplaceWhenTheKeyPasswordIsCancelled() throws Exception
  {
    ICoreCryptoManager mgr = service.getCoreCryptoManager();
    KeyPair pair = CertUtils.generateKeyPair(2048);
    mgr.getKeyStore().setKeyEntry("oldca", pair.getPrivate(), CA_PASS.toCharArray(),
      new X509Certificate[] { CertUtils.generateSelfSignedCert(params("oldca", "CN=Old CA", KeyPurpose.CA_CERT), pair) });
    // the user makes a CA certificate under that alias, confirms the replacement, then cancels the key's password
    BDialog.responder = d ->
    {
      if (d instanceof BSelfSignedDialog)
      {
        BSelfSignedDialog s = (BSelfSignedDialog)d;
        s.alias.setText("oldca");
        s.commonName.setText("New CA");
        s.organization.setText("Test");
        s.countryCode.setText("US");
        s.serverCert.setSelected(false);
        s.caCert.setSelected(true);
        try { s.doOkButtonPressed(null); } catch (Exception e) { throw new IllegalStateException(e); }
      }
      return d instanceof BPrivateKeyPasswordDialog ? BDialog.CANCEL : BDialog.OK;
    };
    try
    {
      assertNull(BSelfSignedDialog.show(null, mgr, mgr.getKeyStore()));
      assertTrue(mgr.getKeyStore().containsAlias("oldca"));
    }
    finally
    {
      if (mgr.getKeyStore().containsAlias("oldca")) mgr.getKeyStore().deleteEntry("oldca");
    }
  }

  @Test
  void jarSignerSignsTheJar() throws Exception
  {
    KeyPair pair = CertUtils.generateKeyPair(2048);
    X509Certificate cert = CertUtils.generateSelfSignedCert(params("codesigner", "CN=Code Signer", KeyPurpose.CODE_SIGNING_CERT), pair);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("codesigner", pair.getPrivate(), "Sign.Pass1".toCharArray(), new X509Certificate[] { cert });
    Path jar = new File(certs, "tool.jar").toPath();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile())))
    {
      out.putNextEntry(new JarEntry("a/b.txt"));
      out.write("signed content".getBytes());
    }
    new JarFileSigner(ks, "codesigner", "Sign.Pass1", null).signFile(jar);

    try (JarFile signed = new JarFile(jar.toFile(), true))
    {
      JarEntry e = signed.getJarEntry("a/b.txt");
      try (InputStream in = signed.getInputStream(e)) { in.readAllBytes(); }
      assertNotNull(e.getCodeSigners());
      assertEquals(cert, e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
    }
  }

  @Test
  void spyPageShowsTheProvidersAndTrustStores() throws Exception
  {
    StringWriter html = new StringWriter();
    SpyWriter out = new SpyWriter(html);
    new CryptoPlatformPage().write(out);
    out.flush();
    assertTrue(html.toString().contains("<th>Provider</th>"), html.toString());
    assertTrue(html.toString().contains("SunJSSE"), html.toString());
  }

  @Test
  void untrustedServerIsApprovedByTheUserAndExempted() throws Exception
  {
    KeyPair pair = CertUtils.generateKeyPair(2048);
    X509Certificate cert = CertUtils.generateSelfSignedCert(params("untrusted", "CN=untrusted", KeyPurpose.SERVER_CERT), pair);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("s", pair.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "pw".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    boolean[] asked = new boolean[1];
    BDialog.responder = d ->
    {
      asked[0] = d instanceof BExemptionPromptDialog;
      ((BExemptionPromptDialog)d).doOkButtonPressed(null);
      return BDialog.OK;
    };
    try (SSLServerSocket server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      CompletableFuture<Void> accepted = CompletableFuture.runAsync(() ->
      {
        try (SSLSocket s = (SSLSocket)server.accept()) { s.startHandshake(); s.getInputStream().read(); }
        catch (Exception e) { /* the client closes */ }
      });
      String host = "127.0.0.1:" + server.getLocalPort();
      try (SSLSocket s = (SSLSocket)new CryptoWbClientSocketFactory(SecurityInitializer.getInstance().getSecurityInfoProvider(),
             new ClientTlsParameters("TLSv1.2")).createSocket("127.0.0.1", server.getLocalPort()))
      {
        s.startHandshake();
      }
      accepted.join();
      assertTrue(asked[0]);
      assertEquals(cert, service.getCoreCryptoManager().getExemptionStore().getExemption(host).getCertificate().getCertificate());
      service.getCoreCryptoManager().getExemptionStore().deleteExemption(host);
    }
  }

  @Test
  void workbenchHttpsRefusesACertificateOfAnotherHost() throws Exception
  {
    HostnameVerifier old = HttpsURLConnection.getDefaultHostnameVerifier();
    try
    {
      new BWbCertManager();
      X509Certificate cert = CertUtils.generateSelfSignedCert(params("wbhost", "CN=localhost", KeyPurpose.SERVER_CERT), CertUtils.generateKeyPair(2048));
      SSLSession session = (SSLSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SSLSession.class },
        (p, m, a) -> m.getName().equals("getPeerPort") ? (Object)443 : m.getName().equals("getPeerCertificates") ? new Certificate[] { cert } : null);
      HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
      assertTrue(verifier.verify("localhost", session));
      assertFalse(verifier.verify("otherhost", session));
    }
    finally
    {
      HttpsURLConnection.setDefaultHostnameVerifier(old);
    }
  }

  private static NCertificateParameters params(String alias, String dn, KeyPurpose purpose)
  {
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    return new NCertificateParameters(alias, dn, dn, from, to, 2048, purpose, null, null, null);
  }

  /** The first widget of the class under the widget that passes the test. */
  @SuppressWarnings("unchecked")
  static <T> T find(BWidget w, Class<T> cls, java.util.function.Predicate<T> test)
  {
    if (cls.isInstance(w) && test.test((T)w)) return (T)w;
    for (BWidget k : w.getChildWidgets())
    {
      T t = find(k, cls, test);
      if (t != null) return t;
    }
    return null;
  }

  private static final String CA = "toolsca";
  private static final String CA_PASS = "Ca.Pass1";
  private static BPlatformServiceContainer container;
  private static BCertManagerService service;
  private static KeyPair caPair;
  private static X509Certificate caCert;
  private static File certs;
  private final ToIntFunction<BDialog> oldResponder = BDialog.responder;
  private final Function<BFileChooser, BOrd> oldChooser = BFileChooser.responder;
}
