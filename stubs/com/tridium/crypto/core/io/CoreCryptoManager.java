// Stand-in for the station's crypto module (com.tridium.crypto.core.io): the station's key store for TLS
// servers. The key store is the one the security info provider names (by default the JSSE properties
// javax.net.ssl.keyStore / keyStorePassword); with none there is no TLS server. The stand-in trusts no
// client certificates.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.ServerTlsParameters;

import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

public final class CoreCryptoManager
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

  /** The exemptions the users granted to certificates that failed validation. */
  public ICoreExemptionStore getExemptionStore() { return exemptions; }
  private final Map<String, Boolean> exemptionMap = new ConcurrentHashMap<>();
  private final ICoreExemptionStore exemptions = () -> exemptionMap;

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

  /** The trusted client certificates: none in the stand-in. */
  public Collection<X509Certificate> getTrustAnchors()
  {
    return Collections.emptyList();
  }

  /**
   * The alias of the server certificate to use: the given alias when the key store holds it, else the
   * fallback alias when given, else null. Logs a warning when the key store is missing or lacks it.
   */
  public String checkServerCertificateStatus(String alias, String fallbackAlias, Logger log)
  {
    try
    {
      KeyStore ks = loadKeyStore();
      if (ks == null)
      {
        log.warning("No key store for the TLS server");
        return null;
      }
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

  /** A TLS context for a server with these parameters, or null when there is no key store or certificate. */
  public SslContextFactory getSslContextFactory(ServerTlsParameters params)
  {
    String path = provider.getKeyStorePath();
    if (path == null || params.getCertAlias() == null || !new File(path).isFile()) return null;
    SslContextFactory.Server f = new SslContextFactory.Server();
    f.setKeyStorePath(path);
    f.setKeyStorePassword(new String(provider.getKeyStorePassword()));
    f.setCertAlias(params.getCertAlias());
    f.setWantClientAuth(params.isWantClientAuth());
    String[] protocols = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
    int min = Math.max(0, Arrays.asList(protocols).indexOf(params.getProtocol()));
    f.setIncludeProtocols(Arrays.copyOfRange(protocols, min, protocols.length));
    return f;
  }

  /** The station's key store as an ICoreKeyStore (empty when none is configured). */
  public ICoreKeyStore getKeyStore() throws Exception
  {
    KeyStore ks = loadKeyStore();
    return new ICoreKeyStore()
    {
      public X509Certificate getCertificate(String alias) throws Exception
      { return ks == null ? null : (X509Certificate)ks.getCertificate(alias); }
      public java.security.Key getKey(String alias, char[] password) throws Exception
      { return ks == null ? null : ks.getKey(alias, password != null ? password : provider.getKeyStorePassword()); }
    };
  }

  private KeyStore loadKeyStore() throws Exception
  {
    String path = provider.getKeyStorePath();
    if (path == null || !new File(path).isFile()) return null;
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(path))
    {
      ks.load(in, provider.getKeyStorePassword());
    }
    return ks;
  }

  private final ISecurityInfoProvider provider;
  private final Map<String, TrustAnchorConsumer> consumers = new ConcurrentHashMap<>();
  private static final Map<ISecurityInfoProvider, CoreCryptoManager> managers = new ConcurrentHashMap<>();
}
