package com.tridium.platform.daemon.message;

/**
 * Request the list of stations from a daemon that has no application list ("applist") servlet:
 * a "station" element a station, its name an attribute.
 */
public class GetStationListMessage
  extends XmlResponseMessage
{
  /**
   * @return the URI of the station servlet's list.
   */
  @Override
  public String getMessageString()
  {
    return "station?action=list";
  }
}
