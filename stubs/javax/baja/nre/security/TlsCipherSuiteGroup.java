// Stand-in for the station's runtime security API (javax.baja.nre.security): the groups of TLS cipher
// suites a server may offer.
package javax.baja.nre.security;

public enum TlsCipherSuiteGroup
{
  recommended, supported;

  /** The suites of the group that this JVM's TLS enables: by default (recommended) or all it supports. */
  public String[] getEnabledCipherSuites()
  {
    try
    {
      javax.net.ssl.SSLParameters p = this == recommended
        ? javax.net.ssl.SSLContext.getDefault().getDefaultSSLParameters()
        : javax.net.ssl.SSLContext.getDefault().getSupportedSSLParameters();
      return p.getCipherSuites();
    }
    catch (Exception e)
    {
      return new String[0];
    }
  }
}
