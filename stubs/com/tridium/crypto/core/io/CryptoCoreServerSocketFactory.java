// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the TLS server socket factory of
// the station's servers: the server certificate is the key store entry the parameters name, protocols
// start at the lowest level they ask for, and client certificates are asked for (and checked against
// the trust anchors) when they want client authentication.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.baja.nre.security.ServerTlsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import com.tridium.nre.security.ISecurityInfoProvider;

public class CryptoCoreServerSocketFactory
  extends SSLServerSocketFactory
{
  public CryptoCoreServerSocketFactory(ISecurityInfoProvider secInfo, ServerTlsParameters tlsParams)
    throws Exception
  {
    this.params = tlsParams;
    CoreCryptoManager mgr = CoreCryptoManager.get(secInfo);
    SSLContext ctx = mgr.makeServerContext(tlsParams);
    if (ctx == null) throw new IOException("no server certificate '" + tlsParams.getCertAlias() + "' in the key store");
    this.factory = ctx.getServerSocketFactory();
    this.protocols = CoreCryptoManager.protocolsFrom(tlsParams.getProtocol());
  }

  public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
  public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

  public ServerSocket createServerSocket() throws IOException { return prepare(factory.createServerSocket()); }
  public ServerSocket createServerSocket(int port) throws IOException { return prepare(factory.createServerSocket(port)); }
  public ServerSocket createServerSocket(int port, int backlog) throws IOException { return prepare(factory.createServerSocket(port, backlog)); }
  public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException { return prepare(factory.createServerSocket(port, backlog, ifAddress)); }

  private ServerSocket prepare(ServerSocket s)
  {
    SSLServerSocket ssl = (SSLServerSocket)s;
    java.util.List<String> supported = java.util.Arrays.asList(ssl.getSupportedProtocols());
    ssl.setEnabledProtocols(java.util.Arrays.stream(protocols).filter(supported::contains).toArray(String[]::new));
    if (params.isWantClientAuth()) ssl.setWantClientAuth(true);
    return ssl;
  }

  private final ServerTlsParameters params;
  private final SSLServerSocketFactory factory;
  private final String[] protocols;
}
