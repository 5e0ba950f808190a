/*
 * Builds the daemon request that stops a named application, with the name URL-encoded.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

public class StopAppMessage
  extends XmlResponseMessage
{
  public StopAppMessage(String prefix, String appName)
  {
    path = new StringBuffer(prefix);
    path.append("?action=stop");
    path.append("&").append(prefix).append("=").append(HttpUtil.encodeUrl(appName));
    // Every stop request carries restartOverride=2 as a fixed value.
    path.append("&restartOverride=").append(2);
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path;
}
