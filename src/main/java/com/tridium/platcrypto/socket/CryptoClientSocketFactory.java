/*
 * Builds client-side TLS sockets from a security info provider and client TLS parameters, passing
 * both unchanged to the core crypto client socket factory, which does all the work.
 */
package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CryptoCoreClientSocketFactory;
import com.tridium.nre.security.ISecurityInfoProvider;

import javax.baja.nre.security.ClientTlsParameters;

/**
 * CryptoClientSocketFactory configures and returns client-side TLS sockets.
 *
 */
public class CryptoClientSocketFactory
    extends CryptoCoreClientSocketFactory
{
  public CryptoClientSocketFactory(ISecurityInfoProvider secInfo, ClientTlsParameters tlsParams) throws Exception
  {
    super(secInfo, tlsParams);
  }
}
