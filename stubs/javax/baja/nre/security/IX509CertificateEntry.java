// Stand-in for the runtime's security API (javax.baja.nre.security): a key entry's certificate
// chain, under its alias.
package javax.baja.nre.security;

import java.security.cert.X509Certificate;

public interface IX509CertificateEntry
{
  String getAlias();
  X509Certificate[] getCertificates();
}
