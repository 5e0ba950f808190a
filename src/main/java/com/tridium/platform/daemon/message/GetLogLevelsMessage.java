package com.tridium.platform.daemon.message;

/**
 * GetLogLevelsMessage is a daemon message to retrieve log levels.
 */
public class GetLogLevelsMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  //  Factory
  ////////////////////////////////////////////////////////////////

  /**
   * Return the cached instance of this DaemonMessage.
   */
  public static GetLogLevelsMessage getInstance()
  {
    // One shared instance, created at class load, is returned on every call.
    return INSTANCE;
  }

  /**
   * Construct with the instance method.
   */
  private GetLogLevelsMessage()
  {
  }

  /**
   * The URI to place in the HTTP request.
   */
  public String getMessageString()
  {
    // Fixed request with no parameters, so one instance serves every caller.
    return "logfilter/get";
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  private static GetLogLevelsMessage INSTANCE = new GetLogLevelsMessage();
}
