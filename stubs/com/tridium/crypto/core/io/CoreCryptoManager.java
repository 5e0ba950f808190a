// Stand-in for the station's crypto module (com.tridium.crypto.core.io): the station's stores, kept under
// the station home's security folder: the key store (the security info provider's file, PKCS#12), the
// user trust store (userTrustStore.p12), the untrusted store (userUntrustedStore.p12) and the
// exemptions (exemptions.txt); the system trust store is the JDK's (read only, opened with
// javax.net.ssl.trustStorePassword, else the JDK's default password). All PKCS#12 stores are
// protected by the key store password. It makes key pairs with self-signed certificates (on a thread of
// their own) and signing requests, gives TLS contexts for the station's servers and clients, and keeps
// the trust anchors (trusted client certificates) that providers such as the client certificate scheme
// give, telling the servers (consumers) when they change.
package com.tridium.crypto.core.io;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

public final class CoreCryptoManager
  implements ICoreCryptoManager
{
  private CoreCryptoManager(ISecurityInfoProvider provider) { this.provider = provider; }

  public static CoreCryptoManager get()
  {
    return get(SecurityInitializer.getInstance().getSecurityInfoProvider());
  }

  public static CoreCryptoManager get(ISecurityInfoProvider provider)
  {
    return managers.computeIfAbsent(provider, CoreCryptoManager::new);
  }

////////////////////////////////////////////////////////////////
// Stores
////////////////////////////////////////////////////////////////

  public ICoreKeyStore getKeyStore() { return store(new File(provider.getKeyStorePath()), false); }
  public ICoreTrustStore getUserTrustStore() { return store(new File(dir(), "userTrustStore.p12"), false); }
  public ICoreTrustStore getUserUntrustedStore() { return store(new File(dir(), "userUntrustedStore.p12"), false); }

  public ICoreTrustStore getSystemTrustStore()
  {
    File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
    return stores.computeIfAbsent(cacerts.getPath(), p -> new CoreKeyStore(cacerts, "PKCS12",
      System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray(), true));
  }

  public ICoreExemptionStore getExemptionStore()
  {
    File f = new File(dir(), "exemptions.txt");
    return exemptionStores.computeIfAbsent(f.getPath(), p -> new CoreExemptionStore(f));
  }

  public ICoreProviderInfo getProviderInfo()
  {
    return new ICoreProviderInfo()
    {
      public java.util.Enumeration<? extends IProvider> providers() { return java.util.Collections.enumeration(Arrays.asList(NProvider.getProviders())); }
      public IProvider getProvider(String name)
      {
        java.security.Provider p = java.security.Security.getProvider(name);
        return p == null ? null : NProvider.make(p);
      }
    };
  }

  private CoreKeyStore store(File f, boolean readOnly)
  {
    return stores.computeIfAbsent(f.getAbsolutePath(), p -> new CoreKeyStore(f, "PKCS12", provider.getKeyStorePassword(), readOnly));
  }

  private static File dir() { return SecurityInitializer.getSecurityDir(); }

////////////////////////////////////////////////////////////////
// Certificates
////////////////////////////////////////////////////////////////

  public boolean canGenerateCertificate() { return true; }

  /**
   * Generate the key pair and self-signed certificate on a thread of their own; the key store is saved
   * with the new entry when done. Gives the request id to ask the status with.
   */
  public int generateSelfSignedCert(NCertificateParameters params)
  {
    int id = nextRequest.incrementAndGet();
    requests.put(id, STATUS_PENDING);
    Thread t = new Thread(() ->
    {
      try
      {
        KeyPair pair = CertUtils.generateKeyPair(params.getKeySize());
        X509Certificate cert = CertUtils.generateSelfSignedCert(params, pair);
        ICoreKeyStore ks = getKeyStore();
        synchronized (ks)
        {
          ks.setKeyEntry(params.getAlias(), pair.getPrivate(),
            params.getPassword() == null ? null : params.getPassword().toCharArray(), new X509Certificate[] { cert });
          ks.save();
        }
        requests.put(id, STATUS_DONE);
        log.fine("generated the self-signed certificate " + params.getAlias());
      }
      catch (Exception e)
      {
        requests.put(id, STATUS_FAILED);
        log.log(Level.WARNING, "cannot generate the certificate " + params.getAlias(), e);
      }
    }, "CertGeneration:" + params.getAlias());
    t.setDaemon(true);
    t.start();
    return id;
  }

  public int getCertGenerationStatus(int requestId)
  {
    return requests.getOrDefault(requestId, STATUS_UNKNOWN);
  }

  public NPKCS10CertificationRequest generateCSR(String alias, String password) throws Exception
  {
    ICoreKeyStore ks = getKeyStore();
    X509Certificate cert = ks.getCertificate(alias);
    PrivateKey key = (PrivateKey)ks.getKey(alias, password == null ? null : password.toCharArray());
    if (cert == null || key == null) throw new IllegalArgumentException("no key entry " + alias);
    return NPKCS10CertificationRequest.make(CertUtils.generateCSR(cert, key));
  }

////////////////////////////////////////////////////////////////
// Trust anchors
////////////////////////////////////////////////////////////////

  public String registerTrustAnchorConsumer(TrustAnchorConsumer consumer)
  {
    String id = UUID.randomUUID().toString();
    consumers.put(id, consumer);
    return id;
  }

  public void unregisterTrustAnchorConsumer(String id)
  {
    if (id != null) consumers.remove(id);
  }

  public String registerTrustAnchorProvider(TrustAnchorProvider p)
  {
    String id = UUID.randomUUID().toString();
    anchorProviders.put(id, p);
    trustAnchorsUpdated(id);
    return id;
  }

  public void unregisterTrustAnchorProvider(String id)
  {
    if (id != null && anchorProviders.remove(id) != null) trustAnchorsUpdated(id);
  }

  /** A provider's anchors changed: tell the consumers. */
  public void trustAnchorsUpdated(String providerId)
  {
    for (TrustAnchorConsumer c : consumers.values()) c.updateTrustAnchors();
  }

  /** The trusted client certificates: those the registered providers give. */
  public Collection<X509Certificate> getTrustAnchors()
  {
    Set<X509Certificate> certs = new LinkedHashSet<>();
    for (TrustAnchorProvider p : anchorProviders.values())
      for (TrustAnchor a : p.getTrustAnchors()) certs.add(a.getTrustedCert());
    return certs;
  }

////////////////////////////////////////////////////////////////
// TLS
////////////////////////////////////////////////////////////////

  /**
   * The alias of the server certificate to use: the given alias when the key store holds it, else the
   * fallback alias when given, else null. Logs a warning when the key store is missing or lacks it.
   */
  public String checkServerCertificateStatus(String alias, String fallbackAlias, Logger log)
  {
    try
    {
      File f = new File(provider.getKeyStorePath());
      if (!f.isFile())
      {
        log.warning("No key store for the TLS server");
        return null;
      }
      ICoreKeyStore ks = getKeyStore();
      ks.load();
      if (ks.isKeyEntry(alias)) return alias;
      log.warning("Key store has no server certificate '" + alias + "'");
      return fallbackAlias;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot read the key store", e);
      return null;
    }
  }

  /**
   * A TLS context for a server with these parameters, or null when there is no key store or certificate.
   * When the server wants client certificates, the trust anchors are its trust store.
   */
  public SslContextFactory getSslContextFactory(ServerTlsParameters params)
  {
    try
    {
      SSLContext ctx = makeServerContext(params);
      if (ctx == null) return null;
      SslContextFactory.Server f = new SslContextFactory.Server();
      f.setSslContext(ctx);
      f.setWantClientAuth(params.isWantClientAuth());
      f.setIncludeProtocols(protocolsFrom(params.getProtocol()));
      return f;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot make the TLS context of the server", e);
      return null;
    }
  }

  /** A TLS context for a client: servers checked against the trust stores and exemptions. */
  public SslContextFactory getSslContextFactory(ClientTlsParameters params)
  {
    try
    {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManagerBuilder(this).getTrustManagers(null), null);
      SslContextFactory.Client f = new SslContextFactory.Client();
      f.setSslContext(ctx);
      f.setIncludeProtocols(protocolsFrom(params == null ? null : params.getProtocol()));
      return f;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot make the TLS context of a client", e);
    }
  }

  /** The server's TLS context: its key is the key store's entry under the parameters' alias. */
  SSLContext makeServerContext(ServerTlsParameters params) throws Exception
  {
    File f = new File(provider.getKeyStorePath());
    if (params.getCertAlias() == null || !f.isFile()) return null;
    ICoreKeyStore ks = getKeyStore();
    ks.load();
    if (!ks.isKeyEntry(params.getCertAlias())) return null;
    KeyStore one = KeyStore.getInstance("PKCS12");
    one.load(null, null);
    char[] pw = provider.getKeyStorePassword();
    one.setKeyEntry(params.getCertAlias(), ks.getKey(params.getCertAlias(), null), pw, ks.getCertificateChain(params.getCertAlias()));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(one, pw);
    javax.net.ssl.TrustManager[] tms = null;
    if (params.isWantClientAuth())
    {
      KeyStore anchors = KeyStore.getInstance("PKCS12");
      anchors.load(null, null);
      int i = 0;
      for (X509Certificate c : getTrustAnchors()) anchors.setCertificateEntry("anchor" + (i++), c);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(anchors);
      tms = tmf.getTrustManagers();
    }
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tms, null);
    return ctx;
  }

  /** The protocols from the lowest one named (by JSSE name such as TLSv1.2, or tag such as tlsv1_2) up. */
  static String[] protocolsFrom(String lowest)
  {
    String[] all = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
    if (lowest == null) return Arrays.copyOfRange(all, 2, all.length);
    String p = lowest.toLowerCase().replace('_', '.');
    List<String> names = new ArrayList<>();
    for (String a : all) names.add(a.toLowerCase());
    int min = names.indexOf(p);
    return Arrays.copyOfRange(all, Math.max(0, min), all.length);
  }

  /**
   * Check that the signers of a jar entry (read to its end) have certificate chains up to a trusted
   * anchor: an unsigned entry, or one no anchor signs, throws.
   */
  public void validateCertChain(java.util.jar.JarEntry entry, boolean requireSigned)
    throws Exception
  {
    java.security.CodeSigner[] signers = entry.getCodeSigners();
    if (signers == null || signers.length == 0)
    {
      if (requireSigned) throw new com.tridium.crypto.core.cert.ValidationException("entry " + entry.getName() + " is not signed");
      return;
    }
    com.tridium.crypto.core.cert.CertificateChainValidator validator = com.tridium.crypto.core.cert.CertificateChainValidator.make(this);
    for (java.security.CodeSigner s : signers) validator.validateCertChain(s);
  }

  private final ISecurityInfoProvider provider;
  private final Map<String, CoreKeyStore> stores = new ConcurrentHashMap<>();
  private final Map<String, CoreExemptionStore> exemptionStores = new ConcurrentHashMap<>();
  private final Map<String, TrustAnchorConsumer> consumers = new ConcurrentHashMap<>();
  private final Map<String, TrustAnchorProvider> anchorProviders = new ConcurrentHashMap<>();
  private final Map<Integer, Integer> requests = new ConcurrentHashMap<>();
  private final AtomicInteger nextRequest = new AtomicInteger();
  private static final Map<ISecurityInfoProvider, CoreCryptoManager> managers = new ConcurrentHashMap<>();
  private static final Logger log = Logger.getLogger("crypto");
}
