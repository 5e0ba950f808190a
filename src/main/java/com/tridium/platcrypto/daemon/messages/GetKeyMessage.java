/*
 * Requests the key under an alias. It sends the shared key's name and, when a non-empty password
 * was given, the password prepared with that key.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.nre.security.SecretChars;

import javax.baja.nre.security.SharedSecretKey;

public class GetKeyMessage extends KeyStoreMessage
{

  public GetKeyMessage(String keyStoreType, String alias, char[] password, SharedSecretKey sharedKey)
  {
    super(keyStoreType);
    add("alias", alias);
    sharedSecretKey = sharedKey;
    // A null or zero-length array leaves password null, so no passwd parameter is added.
    if (password != null && password.length >0) {
        this.password = new SecretChars(password, false);
    }
  }

  @Override
  public synchronized String getMessageString() {
    // name the shared key used for encryption
    add("sharedKeyName", sharedSecretKey.getName());

    // The password is added once, then closed and cleared, so a repeat call does not send it
    // again.
    if (password != null) {
      String encryptedPassword =  prepareMessage(password, sharedSecretKey);
      add("passwd", encryptedPassword, EncodingMask.key);
      password.close();
      password = null;
    }
    return(super.getMessageString());
  }


  public String getAction()  { return "getKey"; }

  private SecretChars password = null;
}
