/*
 * Sends the same request as SetKeyEntryMessage under the setKeyEntryWithResponse action. Both
 * constructors pass straight through, so the query parameters, POST body and write steps are
 * inherited unchanged.
 */
package com.tridium.platcrypto.daemon.messages;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.SharedSecretKey;

public class SetKeyEntryWithResponseMessage extends SetKeyEntryMessage
{
  public SetKeyEntryWithResponseMessage(String keyStoreType, String alias, byte[] key, X509Certificate[] certChain, SharedSecretKey sharedSecretKey) {
    super(keyStoreType, alias, key, certChain, sharedSecretKey);
  }

  public SetKeyEntryWithResponseMessage( String keyStoreType, String alias, Key key, char[] password, X509Certificate[] certChain, SharedSecretKey sharedSecretKey) {
    super(keyStoreType, alias, key, password, certChain, sharedSecretKey);
  }

  public String getAction()  { return "setKeyEntryWithResponse"; }
  public boolean isStateChangeMessage()  { return true; }
}
