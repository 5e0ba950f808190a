// Stand-in for the framework's certificate management (javax.baja.security.crypto): a store of
// trusted certificates.
package javax.baja.security.crypto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public interface ITrustStore
{
  Enumeration<String> aliases() throws Exception;
  boolean containsAlias(String alias) throws Exception;
  void deleteEntry(String alias) throws Exception;
  /** The certificate under the alias, or null. */
  X509Certificate getCertificate(String alias) throws Exception;
  String getCertificateAlias(X509Certificate cert) throws Exception;
  X509Certificate[] getCertificateChain(String alias) throws Exception;
  Date getCreationDate(String alias) throws Exception;
  boolean isCertificateEntry(String alias) throws Exception;
  boolean isKeyEntry(String alias) throws Exception;
  void setCertificateEntry(String alias, X509Certificate cert) throws Exception;
  int size() throws Exception;
  /** Write the store's changes. */
  void save() throws Exception;
  /** Whether new key pairs and certificates can be made in this store. */
  default boolean canGenerateCertificate() { return false; }
}
