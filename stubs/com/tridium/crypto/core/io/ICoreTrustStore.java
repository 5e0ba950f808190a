// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): a store of certificates by alias.
package com.tridium.crypto.core.io;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

public interface ICoreTrustStore
  extends ICoreStore
{
  Enumeration<String> aliases() throws Exception;
  boolean containsAlias(String alias) throws Exception;
  void deleteEntry(String alias) throws Exception;
  X509Certificate getCertificate(String alias) throws Exception;
  String getCertificateAlias(X509Certificate cert) throws Exception;
  X509Certificate[] getCertificateChain(String alias) throws Exception;
  Date getCreationDate(String alias) throws Exception;
  boolean isCertificateEntry(String alias) throws Exception;
  boolean isKeyEntry(String alias) throws Exception;
  void setCertificateEntry(String alias, X509Certificate cert) throws Exception;
  int size() throws Exception;
  /** Each entry with its alias and chain (no private key). */
  Enumeration<NX509CertificateEntry> getCertificates() throws Exception;
  /** The alias of an entry holding this certificate, or null. */
  String findCertificate(X509Certificate cert) throws Exception;
  void deleteEntries(String[] aliases) throws Exception;
  /** The underlying key store. */
  KeyStore getKeyStore() throws Exception;
}
