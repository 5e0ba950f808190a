package com.tridium.platform.daemon.message;

/**
 * GetTimeZonesMessage is a DaemonMessage instance used to
 * query a collection of info about the time zones available
 * on the device. 
 *
 */
public class GetTimeZonesMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////

  /**
   * Return the cached instance of this DaemonMessage.
   */
  public static GetTimeZonesMessage getInstance()
  {
    // One shared instance, created at class load, is returned on every call.
    return INSTANCE;
  }

////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////

  private GetTimeZonesMessage()
  {
  }

  public String getMessageString()
  {
    // The time request with a flag asking for the list of time zones as well.
    return "time?sendTimeZones=true";
  }

////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////

  private static GetTimeZonesMessage INSTANCE =
    new GetTimeZonesMessage();
}
