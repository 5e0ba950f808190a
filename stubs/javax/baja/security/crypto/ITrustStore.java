// Stand-in for the framework's certificate management (javax.baja.security.crypto): a store of
// trusted certificates.
package javax.baja.security.crypto;

import java.security.cert.X509Certificate;

public interface ITrustStore
{
  /** The certificate under the alias, or null. */
  X509Certificate getCertificate(String alias) throws Exception;
}
