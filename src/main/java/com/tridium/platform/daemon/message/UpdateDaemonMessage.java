package com.tridium.platform.daemon.message;

/**
 * UpdateDaemonMessage is a message that causes the
 * Niagara Daemon to update its port.
 */
public class UpdateDaemonMessage extends XmlResponseMessage
{
  public UpdateDaemonMessage(int pPort)
  {
    // The RuntimeException is rethrown unchanged and any checked exception is wrapped, so callers
    // see only unchecked exceptions.
    try
    {
      path = new StringBuffer("updatedaemon");
      path.append("?port=").append(pPort);
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public String getMessageString() { return path.toString(); }
  /**
   * Uses connection flags 12, the same value as the SSL settings update.
   */
  public int getConnectionFlags() { return 12; }
  public boolean isStateChangeMessage() { return true; }

  private StringBuffer path;
}
