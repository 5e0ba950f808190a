// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): checks a code signer's
// certificate path (PKIX, without revocation checks) against the trust anchors of a crypto manager.
package com.tridium.crypto.core.cert;

import java.security.CodeSigner;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import com.tridium.crypto.core.io.CoreCryptoManager;

public class CertificateChainValidator
{
  private CertificateChainValidator(Set<TrustAnchor> anchors) { this.anchors = anchors; }

  /** A validator with no trust anchors yet (see addTrustAnchors). */
  public CertificateChainValidator() { this(new HashSet<>()); }

  /** Trusts the certificates of the store as well (IllegalStateException when the store cannot be read). */
  public void addTrustAnchors(com.tridium.crypto.core.io.ICoreTrustStore store)
  {
    try
    {
      for (java.util.Enumeration<String> e = store.aliases(); e.hasMoreElements(); )
      {
        X509Certificate c = store.getCertificate(e.nextElement());
        if (c != null) anchors.add(new TrustAnchor(c, null));
      }
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot read the trust store", e);
    }
  }

  public static CertificateChainValidator make(CoreCryptoManager manager)
  {
    Set<TrustAnchor> anchors = new HashSet<>();
    if (manager != null) for (X509Certificate c : manager.getTrustAnchors()) anchors.add(new TrustAnchor(c, null));
    return new CertificateChainValidator(anchors);
  }

  /** A validator trusting the certificates of the manager's user trust store (a remote platform's). */
  public static CertificateChainValidator make(com.tridium.crypto.core.io.ICoreCryptoManager manager)
  {
    if (manager instanceof CoreCryptoManager) return make((CoreCryptoManager)manager);
    CertificateChainValidator v = new CertificateChainValidator();
    v.remote = manager;   // its store is read when a chain is first validated
    return v;
  }
  private com.tridium.crypto.core.io.ICoreCryptoManager remote;

  /** Whether a failed validation only warns. */
  public boolean getLaxValidation() { return false; }

  public void validateCertChain(CodeSigner signer)
    throws ValidationException
  {
    if (remote != null)
    {
      try { addTrustAnchors(remote.getUserTrustStore()); }
      catch (Exception e) { throw new ValidationException("cannot read the trust store", e); }
      remote = null;
    }
    if (anchors.isEmpty()) throw new ValidationException("no trusted certificate to validate against");
    try
    {
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(signer.getSignerCertPath(), params);
    }
    catch (Exception e)
    {
      throw new ValidationException("certificate path does not validate", e);
    }
  }

  private final Set<TrustAnchor> anchors;
}
