/*
 * Requests the certificates of the named keystore, sending only its type.
 */
package com.tridium.platcrypto.daemon.messages;

public class GetCertificatesMessage extends KeyStoreMessage
{

  public GetCertificatesMessage(String keyStoreType)
  {
    super(keyStoreType);
  }

  public String getAction()  { return "getCertificates"; }
}
