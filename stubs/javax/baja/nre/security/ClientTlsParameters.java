// Stand-in for the station's runtime security API (javax.baja.nre.security): what a TLS client is set
// up with; DEFAULT takes the runtime's settings.
package javax.baja.nre.security;

public final class ClientTlsParameters
{
  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters();

  private ClientTlsParameters() {}

  /** Parameters asking for the TLS level with this tag (e.g. "tlsv1_2"). */
  public ClientTlsParameters(String protocol) { this.protocol = protocol; }

  public String getProtocol() { return protocol; }

  private String protocol;
}
