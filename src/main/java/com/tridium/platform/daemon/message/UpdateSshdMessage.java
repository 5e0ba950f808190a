/*
 * Builds the request that sets the sshd port, using the qnxsshd path on legacy systems.
 */
package com.tridium.platform.daemon.message;

/**
 * UpdateSshdMessage is a message to update the sshd service
 */
public class UpdateSshdMessage
    extends DaemonMessage
{
  public UpdateSshdMessage(boolean isLegacy, boolean sshdEnabled, int sshdPort)
  {
    buf = new StringBuffer();
    buf.append(isLegacy ? "qnxsshd" : "sshd");
    buf.append("?update=true");
    buf.append("&port=");
    // A disabled service is sent as port -1, whatever sshdPort holds.
    if (sshdEnabled) 
      buf.append(sshdPort);
    else 
      buf.append("-1");  
  }

  public String getMessageString() { return buf.toString(); }

  public boolean isStateChangeMessage() { return true; }

  private StringBuffer buf;

}
