package com.tridium.platform.daemon.message;

/**
 * ClearDaemonOutputMessage clears the daemon's "log" output
 *
 */
public class ClearDaemonOutputMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor/Singleton
////////////////////////////////////////////////////////////////
  private ClearDaemonOutputMessage()
  {
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * The message string this class sends to the platform.
   *
   * <pre>
   * "cleardaemonoutput"
   * </pre>
   * {@inheritDoc}
   */
  @Override
  public String getMessageString()
  {
    return "cleardaemonoutput";
  }

  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

  public static ClearDaemonOutputMessage getInstance()
  {
    // This lazy creation has no locking, so two threads calling it at once could each create an
    // instance; they are interchangeable, since the class has no state.
    if (instance == null)
    {
      instance = new ClearDaemonOutputMessage();
    }
    return instance;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private static ClearDaemonOutputMessage instance = null;
}
