/*
 * Sends one fixed query that starts a new transaction, asks for transaction info and sets
 * initializePBE.
 */
package com.tridium.platform.daemon.message;

public class InitializePBEMessage
  extends DaemonMessage
{

  public String getMessageString()
  {
    return "/niagara/?transactioninfo=true&transaction=new&initializePBE=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

}
