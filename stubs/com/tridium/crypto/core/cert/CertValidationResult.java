// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): the outcome of validating
// a peer's certificate chain: whether the host name matches, the chain leads to a trusted certificate
// and the certificate is in date, with the certificate seen and the one an exemption held before.
package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

public class CertValidationResult
{
  public CertValidationResult(String hostname, boolean valid)
  {
    this(hostname, hostname, null, null, valid, valid, false);
  }

  public CertValidationResult(String hostname, String host, X509Certificate origCert, X509Certificate newCert,
                              boolean hostnameVerified, boolean validCertChain, boolean certExpired)
  {
    this.hostname = hostname;
    this.host = host;
    this.origCert = origCert;
    this.newCert = newCert;
    this.hostnameVerified = hostnameVerified;
    this.validCertChain = validCertChain;
    this.certExpired = certExpired;
  }

  public String getHostname() { return hostname; }
  /** The host and port the exemption is kept under. */
  public String getHost() { return host; }
  public boolean isValid() { return hostnameVerified && validCertChain && !certExpired; }
  public boolean isHostnameVerified() { return hostnameVerified; }
  public boolean isValidCertChain() { return validCertChain; }
  public boolean isCertExpired() { return certExpired; }
  /** The certificate an earlier exemption accepted, or null. */
  public NX509Certificate getOrigCert() { return origCert == null ? null : NX509Certificate.make(origCert); }
  /** The certificate the peer presented. */
  public NX509Certificate getNewCert() { return newCert == null ? null : NX509Certificate.make(newCert); }
  /** Whether the peer presents another certificate than the one its exemption accepted. */
  public boolean certChanged() { return origCert != null && newCert != null && !origCert.equals(newCert); }

  private final String hostname;
  private final String host;
  private final X509Certificate origCert;
  private final X509Certificate newCert;
  private final boolean hostnameVerified;
  private final boolean validCertChain;
  private final boolean certExpired;
}
