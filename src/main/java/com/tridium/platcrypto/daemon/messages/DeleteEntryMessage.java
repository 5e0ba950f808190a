package com.tridium.platcrypto.daemon.messages;

/**
 * Removes the entry with the given alias from the named keystore, flagged as a state change.
 */
public class DeleteEntryMessage extends KeyStoreMessage
{

  public DeleteEntryMessage(String keyStoreType, String alias)
  {
    super(keyStoreType);

    add("alias", alias);
  }

  public String getAction()  { return "deleteEntry"; }
  public boolean isStateChangeMessage()  { return true; }
}
