// Stand-in for the framework's certificate management (javax.baja.security.crypto): gives the
// station's crypto manager.
package javax.baja.security.crypto;

public final class CertManagerFactory
{
  private CertManagerFactory() {}

  public static ICryptoManager getInstance() { return MANAGER; }

  private static final ICryptoManager MANAGER = new ICryptoManager()
  {
    public ITrustStore getUserTrustStore() { return USER_TRUST_STORE; }
  };

  /** The user trust store: the PKCS12 file security/userTrustStore.p12 under the station home, without password. */
  private static final ITrustStore USER_TRUST_STORE = alias ->
  {
    java.io.File f = new java.io.File(javax.baja.sys.Sys.getStationHome(), "security/userTrustStore.p12");
    if (!f.exists()) return null;
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    try (java.io.InputStream in = new java.io.FileInputStream(f)) { ks.load(in, new char[0]); }
    return (java.security.cert.X509Certificate)ks.getCertificate(alias);
  };
}
