/*
 * Requests only the root path "/" from the daemon, with no query.
 */
package com.tridium.platform.daemon.message;

public class InitializeSessionMessage
  extends DaemonMessage
{
  public String getMessageString()
  {
    return "/";
  }
}
