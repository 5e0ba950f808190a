// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the TLS socket factory of the
// station's clients: protocols from the lowest level the parameters ask for, servers checked by the
// trust manager builder (trust stores, host names, exemptions and the exemption approver).
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ExemptionApprover;
import javax.baja.nre.security.ExemptionHandler;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.tridium.nre.security.ISecurityInfoProvider;

public class CryptoCoreClientSocketFactory
  extends SSLSocketFactory
  implements ExemptionHandler
{
  public CryptoCoreClientSocketFactory(ISecurityInfoProvider secInfo, ClientTlsParameters tlsParams)
    throws Exception
  {
    this.builder = new TrustManagerBuilder(secInfo);
    this.protocols = CoreCryptoManager.protocolsFrom(tlsParams == null ? null : tlsParams.getProtocol());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, builder.getTrustManagers(null), null);
    this.factory = ctx.getSocketFactory();
  }

  public void setExemptionApprover(ExemptionApprover approver) { builder.setExemptionApprover(approver); }

  public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
  public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

  public Socket createSocket() throws IOException { return prepare(factory.createSocket()); }
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return prepare(factory.createSocket(s, host, port, autoClose)); }
  public Socket createSocket(String host, int port) throws IOException { return prepare(factory.createSocket(host, port)); }
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return prepare(factory.createSocket(host, port, localHost, localPort)); }
  public Socket createSocket(InetAddress host, int port) throws IOException { return prepare(factory.createSocket(host, port)); }
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return prepare(factory.createSocket(address, port, localAddress, localPort)); }

  private Socket prepare(Socket s)
  {
    SSLSocket ssl = (SSLSocket)s;
    String[] supported = ssl.getSupportedProtocols();
    ssl.setEnabledProtocols(Arrays.stream(protocols).filter(p -> Arrays.asList(supported).contains(p)).toArray(String[]::new));
    return ssl;
  }

  private final TrustManagerBuilder builder;
  private final String[] protocols;
  private final SSLSocketFactory factory;
}
