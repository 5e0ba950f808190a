// Stand-in for the framework's crypto API (javax.baja.security.crypto): makes certificates (through
// the crypto core's Bouncy Castle certificate builder).
package javax.baja.security.crypto;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;

public final class X509CertificateFactory
{
  public static X509CertificateFactory getInstance() { return INSTANCE; }

  /**
   * A self-signed certificate of the key pair under the alias, with the extensions of the purpose
   * (and the alternative name and email, where given).
   */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair pair, String alias, String issuerDn, String subjectDn,
                                                      Date notBefore, Date notAfter, IKeyPurpose purpose,
                                                      String alternativeName, String email)
    throws Exception
  {
    NCertificateParameters p = new NCertificateParameters(alias, subjectDn, issuerDn, notBefore, notAfter,
      0, purpose.getPurpose(), alternativeName, email, null);
    X509Certificate cert = CertUtils.generateSelfSignedCert(p, pair);
    return new IX509CertificateEntry()
    {
      public String getAlias() { return alias; }
      public X509Certificate[] getCertificates() { return new X509Certificate[] { cert }; }
    };
  }

  private static final X509CertificateFactory INSTANCE = new X509CertificateFactory();
  private X509CertificateFactory() {}
}
