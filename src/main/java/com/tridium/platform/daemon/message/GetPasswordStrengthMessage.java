/*
 * Sends a fixed crypto query with the getPasswordStrength action to the daemon.
 */
package com.tridium.platform.daemon.message;

public class GetPasswordStrengthMessage
  extends DaemonMessage
{

  public String getMessageString()
  {
    return "crypto?action=getPasswordStrength";
  }

}
