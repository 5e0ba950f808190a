/*
 * Requests one system log by appending the given target name, exactly as passed, to the qnx/
 * prefix.
 */
package com.tridium.platform.daemon.message;

/**
 * DaemonMessage to fetch system log data.
 *
 */
public class GetSystemLogMessage
  extends DaemonMessage
{
  public GetSystemLogMessage(String target)
  {
    targetLog = target;
  }

  public String getMessageString()
  {
    // A null target yields the literal path qnx/null.
    return "qnx/" + targetLog;    
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  private String targetLog;
}
