package com.tridium.platcrypto.daemon.messages;

/**
 * Asks the daemon to save exemptions; only the action is sent, as a state change.
 */
public class SaveExemptionMessage extends CryptoServletMessage
{
  public String getAction() { return "saveExemptions"; }
  public boolean isStateChangeMessage()  { return true; }
}
