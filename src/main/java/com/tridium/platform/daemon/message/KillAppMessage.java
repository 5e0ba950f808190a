/*
 * Builds a kill request for one named application, using the app type both as the path and as the
 * query key for the URL-encoded name.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * KillAppMessage is a daemon message to kill one
 * of the running applications.
 *
 */
public class KillAppMessage  extends XmlResponseMessage
{
  public KillAppMessage(String appType, String appName)
  {
    this(appType, appName, false);
  }

  public KillAppMessage(String appType, String appName, boolean block)
  {
    // For appType station, appName demo and block false, the result is
    // station?action=kill&station=demo&restartOverride=2&block=false.
    this.path = new StringBuffer(appType);

    this.path.append("?action=kill");
    this.path.append("&").append(appType).append("=").append(HttpUtil.encodeUrl(appName));
    this.path.append("&restartOverride=").append(2);
    this.path.append("&block=").append(block);
  }

  public String getMessageString()
  {
    return this.path.toString();
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  private final StringBuffer path;
}
