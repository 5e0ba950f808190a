package com.tridium.platform.daemon.message;

/**
 * SaveLogLevelMessage is a daemon message to save
 * the current running log levels to the configuration
 * file.
 */
public class SaveLogLevelMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////
  // Construction/Factory
  ////////////////////////////////////////////////////////////

  /**
   * Return the singular instance of this class.
   */
  public static SaveLogLevelMessage getInstance()
  {
    // Created on first call; the check is unsynchronized, so concurrent first calls may each build
    // an instance.
    if (instance == null)
      instance = new SaveLogLevelMessage();

    return instance;
  }

  /**
   * Constructor
   */
  private SaveLogLevelMessage()
  {
  }

  ////////////////////////////////////////////////////////////
  // DaemonMessage
  ////////////////////////////////////////////////////////////

  public String getMessageString()
  {
    // Fixed request to save the current log levels.
    return "logfilter/save";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  private static SaveLogLevelMessage instance = null;
}
