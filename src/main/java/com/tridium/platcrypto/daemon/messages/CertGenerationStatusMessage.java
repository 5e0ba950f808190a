package com.tridium.platcrypto.daemon.messages;

/**
 * Asks the daemon for the status of a certificate generation request, sending the int request id
 * as its decimal text.
 */
public class CertGenerationStatusMessage
  extends KeyStoreMessage
{
  public CertGenerationStatusMessage(String keyStoreType, int requestId)
  {
    super(keyStoreType);

    add("requestId", requestId + "");
  }

  public String getAction() { return "genCertStatus"; }

}
