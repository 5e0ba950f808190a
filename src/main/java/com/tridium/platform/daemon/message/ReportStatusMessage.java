package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

import javax.baja.sys.Sys;

/**
 * ReportStatusMessage is used to report the status
 * of the station to the platform daemon via custom parameters.
 *
 */
public class ReportStatusMessage
  extends XmlResponseMessage
{
  public ReportStatusMessage(String[] keys, String[] values)
  {
    // A null keys or values array leaves path null, so the message string is null.
    if((keys == null) || (values == null))
    {
      // do nothing
    }
    else
    {
      path = new StringBuffer("report");

      // Station and display names and custom values are URL-encoded; custom keys are appended as given.
      path.append("?station=").append(HttpUtil.encodeUrl(Sys.getProtectedStationHome().getName()));
      path.append("&displayname=").append(HttpUtil.encodeUrl(Sys.getStation().getStationName()));

      // Pairs keys and values by index, so values must be at least as long as keys.
      for (int i = 0 ; i < keys.length ; ++i)
      {
        path.append("&").append(keys[i]).append("=").append(HttpUtil.encodeUrl(values[i]));
      }
    }
  }

  public String getMessageString()
  {
    // Null when the constructor got a null keys or values array.
    return this.path == null ? null : this.path.toString();
  }

  /**
   * Returns that this is a state change message since we are
   * modifying stored parameters on the platform daemon.
   */
  public boolean isStateChangeMessage()
  {
    return true;
  }

  private StringBuffer path = null;

}
