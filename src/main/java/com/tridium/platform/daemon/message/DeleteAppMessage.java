package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * DeleteAppMessage deletes the application of the specified type from the
 * remote device.
 *
 */
public class DeleteAppMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param appType the application type, e.g. station
   * @param appName the name of the application to be deleted
   */
  public DeleteAppMessage(String appType, String appName )
  {
    // appType is used both as the path and as the parameter key, and it is not encoded, so it must
    // be URL-safe. For example, station and foo give "station?action=delete&station=foo".
    path = new StringBuffer(appType);
    path.append("?action=delete");
    path.append('&').append(appType).append('=').append(HttpUtil.encodeUrl(appName));
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for deleting an app is:
   * <code>
   * {appType}?action=delete&{appType}={appName}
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
