/*
 * Requests the certificate stored under an alias in the named keystore.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetCertificateMessage extends KeyStoreMessage
{

  public GetCertificateMessage(String keyStoreType, String alias)
  {
    super(keyStoreType);

    add("alias", alias);
  }

  public String getAction()  { return "getCertificate"; }
}
