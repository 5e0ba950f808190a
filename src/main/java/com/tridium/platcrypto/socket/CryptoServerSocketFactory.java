/*
 * Server-side counterpart of the client factory: hands the security info provider and server TLS
 * parameters unchanged to the core crypto server socket factory.
 */
package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.io.CryptoCoreServerSocketFactory;
import com.tridium.nre.security.ISecurityInfoProvider;

import javax.baja.nre.security.ServerTlsParameters;

public class CryptoServerSocketFactory
    extends CryptoCoreServerSocketFactory
{
  public CryptoServerSocketFactory(ISecurityInfoProvider secInfo, ServerTlsParameters tlsParameters) throws Exception
  {
    super(secInfo, tlsParameters);
  }
}
