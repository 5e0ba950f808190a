// Stand-in for the station's runtime security API (javax.baja.nre.security): what a TLS server is set up
// with: lowest protocol, certificate alias, cipher suite group, and whether it asks for client certificates.
package javax.baja.nre.security;

public final class ServerTlsParameters
{
  public ServerTlsParameters(String protocol, String certAlias, TlsCipherSuiteGroup group, boolean wantClientAuth)
  {
    this.protocol = protocol;
    this.certAlias = certAlias;
    this.group = group;
    this.wantClientAuth = wantClientAuth;
  }

  public String getProtocol() { return protocol; }
  public String getCertAlias() { return certAlias; }
  public boolean isWantClientAuth() { return wantClientAuth; }

  public String toString()
  {
    return "TLS parameters [protocol=" + protocol + ", alias=" + certAlias + ", cipher suites=" + group +
      ", wantClientAuth=" + wantClientAuth + "]";
  }

  private final String protocol;
  private final String certAlias;
  private final TlsCipherSuiteGroup group;
  private final boolean wantClientAuth;
}
