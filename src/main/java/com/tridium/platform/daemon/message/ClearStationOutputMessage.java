package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * ClearStationOutputMessage clears the output for a station on the remote
 * device.
 *
 */
public class ClearStationOutputMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param stationName the station name for which the output is cleared.
   */
  public ClearStationOutputMessage(String stationName )
  {
    path = new StringBuffer("station?action=clearoutput");
    // The station name is URL-encoded here, while the fixed action part needs no encoding.
    path.append("&station=").append(HttpUtil.encodeUrl(stationName));
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for clearing the station output is:
   * <code>
   *   station?action=clearoutput&station={station name}
   * </code>
   */
  @Override
  public String getMessageString()
  {
    return path.toString();
  }

  /**
   * Marked as true.
   *
   * @return true.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private StringBuffer path;
}
