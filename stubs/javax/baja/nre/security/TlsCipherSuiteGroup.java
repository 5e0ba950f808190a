// Stand-in for the station's runtime security API (javax.baja.nre.security): the groups of TLS cipher
// suites a server may offer.
package javax.baja.nre.security;

public enum TlsCipherSuiteGroup
{
  recommended
}
