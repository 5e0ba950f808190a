/*
 * Builds a stop or kill request for one named application, using the app type both as the path and
 * as the query key.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * RestartAppMessage is a daemon message to restart
 * one of the running applications.
 *
 */
public class RestartAppMessage  extends XmlResponseMessage
{
  public RestartAppMessage(String appType, String appName, boolean kill)
  {
    this.path = new StringBuffer(appType);

    // When kill is true the action is kill, otherwise stop; the rest of the query is the same
    // either way.
    if(kill)
    {
      this.path.append("?action=kill");    
    }
    else
    {
      this.path.append("?action=stop");
    }

    // For appType station, appName demo and kill false, the result is
    // station?action=stop&station=demo&restartOverride=1.
    this.path.append("&").append(appType).append("=").append(HttpUtil.encodeUrl(appName));
    this.path.append("&restartOverride=").append(1);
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
