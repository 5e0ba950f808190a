/*
 * Requests the certificate chain stored under an alias in the named keystore.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetCertificateChainMessage extends KeyStoreMessage
{

  public GetCertificateChainMessage(String keyStoreType, String alias)
  {
    super(keyStoreType);

    add("alias", alias);
  }

  public String getAction()  { return "getCertificateChain"; }
}
