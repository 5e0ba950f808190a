/*
 * Asks the daemon to generate a certificate from the given parameters, held as secret bytes until
 * the message string is first built.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.nre.security.SecretBytes;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.security.SharedSecretKey;

public class GenerateCertificateMessage extends KeyStoreMessage
{

  public GenerateCertificateMessage(String keyStoreType, NCertificateParameters certParams, SharedSecretKey sharedSecretKey)
  {
    super(keyStoreType);

    this.sharedSecretKey = sharedSecretKey;
    // If encoding fails, the exception is dropped and certParams stays null, so neither certParams
    // nor sharedKeyName is sent.
    try {
      this.certParams = SecretBytes.fromString(certParams.encodeToString(), StandardCharsets.UTF_8);
    } catch (Exception e) { }

  }

  @Override
  public synchronized String getMessageString() {
    // The parameters are appended once, then the secret is closed and nulled. Later calls
    // therefore return the same string without adding them again, and synchronized keeps two
    // callers from both appending.
    if (certParams != null) {
      // EncodingMask.key appends the prepared value as is, without URL-encoding it again.
      add("certParams", prepareMessage(certParams, sharedSecretKey), EncodingMask.key);
      add("sharedKeyName", sharedSecretKey.getName());
      certParams.close();
      certParams = null;
    }
    return(super.getMessageString());
  }


  public String getAction()  { return "generateCert"; }
  public boolean isStateChangeMessage()  { return true; }

  SecretBytes certParams;
}
