package com.tridium.platcrypto.daemon.messages;

/**
 * Asks the daemon to save the named keystore, flagged as a state change.
 */
public class SaveMessage extends KeyStoreMessage
{

  public SaveMessage(String keyStoreType)
  {
    super(keyStoreType);
  }

  public String getAction()  { return "saveKeyStore"; }
  public boolean isStateChangeMessage()  { return true; }
}
