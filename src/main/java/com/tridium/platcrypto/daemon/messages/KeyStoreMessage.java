/*
 * Base for keystore requests: after the action, the query starts with keyStoreType and optionally
 * alias, so subclass parameters follow them.
 */
package com.tridium.platcrypto.daemon.messages;

public class KeyStoreMessage extends CryptoServletMessage
{
  //////////////////////////////////////////////////////////////////////////////
  // Constructor(s)
  //////////////////////////////////////////////////////////////////////////////

  public KeyStoreMessage(String keyStoreType) {

    add("keyStoreType", keyStoreType);
  }

  public KeyStoreMessage(String keyStoreType, String alias)
  {
    add("keyStoreType", keyStoreType);
    add("alias", alias);
  }
}
