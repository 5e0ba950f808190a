/*
 * Requests a certificate signing request for an alias. An optional key password is kept as secret
 * chars; on the first getMessageString it is added in prepared form with the shared key's name and
 * then closed.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

public class GenerateCsrMessage extends KeyStoreMessage
{

  public GenerateCsrMessage( String keyStoreType, String alias, String passwd, SharedSecretKey sharedSecretKey)
  {
    super(keyStoreType);

    add("alias", alias);
    // With a null password, neither passwd nor sharedKeyName is ever sent.
    if (passwd != null)
      password = SecretChars.fromString(passwd);
    this.sharedSecretKey = sharedSecretKey;
  }

  @Override
  public synchronized String getMessageString() {
    if (password != null) {
      add("passwd", prepareMessage(password, sharedSecretKey), EncodingMask.key);
      add("sharedKeyName", sharedSecretKey.getName());
      password.close();
      password = null;
    }
    return(super.getMessageString());
  }

  public String getAction()  { return "generateCsr"; }
  public boolean isStateChangeMessage()  { return true; }

  private SecretChars password = null;
}
