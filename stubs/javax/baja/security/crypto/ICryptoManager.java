// Stand-in for the framework's certificate management (javax.baja.security.crypto): the station's key
// and trust stores and the TLS socket factories made with them.
package javax.baja.security.crypto;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public interface ICryptoManager
{
  /** The certificates the station's users have chosen to trust. */
  ITrustStore getUserTrustStore() throws Exception;
  /** The certificates the station's users have refused. */
  ITrustStore getUserUntrustedStore() throws Exception;
  /** The certificates the platform trusts. */
  ITrustStore getSystemTrustStore() throws Exception;
  /** The station's own keys and certificates. */
  IKeyStore getKeyStore() throws Exception;

  @Deprecated
  ServerSocketFactory getServerSocketFactory(BSslTlsEnum type, boolean clientAuth, String serverAlias) throws Exception;
  /** The socket factory of TLS servers made with the parameters (a manager that runs no servers has none). */
  default ServerSocketFactory getServerSocketFactory(ServerTlsParameters params) throws Exception
  {
    throw new UnsupportedOperationException("no TLS servers here");
  }

  @Deprecated
  SocketFactory getClientSocketFactory(BSslTlsEnum type) throws Exception;
  /** The socket factory of TLS clients made with the parameters. */
  SocketFactory getClientSocketFactory(ClientTlsParameters params) throws Exception;

  /** The crypto manager itself (as a crypto manager provider gives it). */
  default ICryptoManager getCryptoManager() throws Exception { return this; }
}
