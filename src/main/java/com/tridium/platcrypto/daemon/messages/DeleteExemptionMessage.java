package com.tridium.platcrypto.daemon.messages;

/**
 * Deletes the exemption for a host; any exception from adding the host parameter is rethrown as
 * IllegalArgumentException with the original as its cause.
 */
public class DeleteExemptionMessage extends CryptoServletMessage
{

  public DeleteExemptionMessage(String host) {
    try {
      add("host", host);
    } catch(Exception e) {
      throw new java.lang.IllegalArgumentException("Invalid host", e);
    }
  }

  public String getAction()  { return "deleteExemption"; }
  public boolean isStateChangeMessage()  { return true; }
}
