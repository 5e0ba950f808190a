package com.tridium.platcrypto.daemon.messages;

/**
 *
 * Requests a list of all the aliases in the keystore.
 *
 */
public class SendAliasesMessage
  extends KeyStoreMessage
{

  public SendAliasesMessage(String keyStoreType) {
    super(keyStoreType);

  }

  /**
   * Same action as the base default, but scoped by keyStoreType.
   */
  public String getAction()  { return "sendAliases"; }

}
