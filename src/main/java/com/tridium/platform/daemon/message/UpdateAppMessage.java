/*
 * Builds the daemon update request for an application. The one-argument form sends only
 * prefix?action=update, while the full form adds the encoded name and its disabled, auto-start and
 * auto-restart flags.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

public class UpdateAppMessage
  extends XmlResponseMessage
{
  public UpdateAppMessage(String prefix)
  {
    path = new StringBuffer(prefix+"?action=update");
  }
  
  public UpdateAppMessage(String prefix, String appName, boolean pIsDisabled, boolean pIsAutoStart, boolean pIsAutoRestart, boolean save)
  {
    path = new StringBuffer(prefix);
    path.append("?action=update");
    path.append('&').append(prefix).append('=').append(HttpUtil.encodeUrl(appName));
    path.append("&isdisabled=").append(pIsDisabled);
    path.append("&isautostart=").append(pIsAutoStart);
    path.append("&isautorestart=").append(pIsAutoRestart);
    // save=true is added only when requested; when save is false the parameter is left out rather
    // than sent as false.
    if (save)
      path.append("&save=true");
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private StringBuffer path;
}
