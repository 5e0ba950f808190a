package com.tridium.platform.daemon.message;

/**
 * GetTimeMessage is a DaemonMessage instance used to
 * query info about the time on the device.
 *
 */
public class GetTimeMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////

  /**
   * Return the cached instance of this DaemonMessage.
   */
  public static GetTimeMessage getInstance()
  {
    // One shared instance, created at class load, is returned on every call.
    return INSTANCE;
  }

////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////

  private GetTimeMessage()
  {
  }

  public String getMessageString()
  {
    // Fixed request, so a single instance serves every caller.
    return "time";
  }

////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////

  private static GetTimeMessage INSTANCE =
    new GetTimeMessage();
}
