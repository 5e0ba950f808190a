package com.tridium.platform.daemon.message;

/**
 * DumpThreadsMessage dumps threads from into the daemon's standard output file.
 *
 */
public class DumpThreadsMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  // Constructor/Singleton
  ////////////////////////////////////////////////////////////////
  private DumpThreadsMessage()
  {
  }

  ////////////////////////////////////////////////////////////////
  // DaemonMessage
  ////////////////////////////////////////////////////////////////

  /**
   * The message string this class sends to the platform.
   *
   * <pre>
   * "updatedaemon?dumpThreads=true"
   * </pre>
   * {@inheritDoc}
   */
  @Override
  public String getMessageString()
  {
    return "updatedaemon?dumpThreads=true";
  }

  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }


  /**
   * @return An instance of the DumpThreadsMessage.
   */
  public static DumpThreadsMessage getInstance()
  {
    // The instance is created eagerly in the static initializer, so this needs no locking, unlike
    // ClearDaemonOutputMessage.
    return instance;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  private static DumpThreadsMessage instance = new DumpThreadsMessage();
}
