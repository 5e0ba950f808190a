/*
 * Builds the request that sets the ftp and telnet ports of the inetd service.
 */
package com.tridium.platform.daemon.message;

/**
 * UpdateInetMessage is a message to update the qnxinetd
 */
public class UpdateInetMessage
    extends DaemonMessage
{
  public UpdateInetMessage(boolean ftpEnabled, int ftpPort,
                           boolean telnetEnabled, int telnetPort)
  {
    buf = new StringBuffer("qnxinetd?update=true");
    buf.append("&fp=");
    // A disabled service is sent as port -1, so ftpEnabled false with port 21 gives fp=-1 and the
    // port value is dropped.
    if (ftpEnabled)  
      buf.append(ftpPort);
    else
      buf.append("-1");
    buf.append("&tp=");
    if (telnetEnabled) 
      buf.append(telnetPort);
    else 
      buf.append("-1");  
  }

  public String getMessageString() { return buf.toString(); }

  public boolean isStateChangeMessage() { return true; }

  private StringBuffer buf;

}
