// Stand-in for the framework's certificate management (javax.baja.security.crypto): the station's
// key and trust stores.
package javax.baja.security.crypto;

public interface ICryptoManager
{
  /** The certificates the station's users have chosen to trust. */
  ITrustStore getUserTrustStore();

  /** The socket factory of TLS clients made with the parameters: the JDK's default TLS factory. */
  default javax.net.SocketFactory getClientSocketFactory(javax.baja.nre.security.ClientTlsParameters params) throws Exception
  {
    return javax.net.ssl.SSLSocketFactory.getDefault();
  }
}
