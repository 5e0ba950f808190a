/*
 * Builds the daemon request that starts a named application, as prefix?action=start&prefix=name
 * with the name URL-encoded, and marks it as a state change.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

public class StartAppMessage
  extends XmlResponseMessage
{
  public StartAppMessage(String prefix, String appName)
  {
    path = new StringBuffer(prefix);
    path.append("?action=start");
    path.append("&").append(prefix).append("=").append(HttpUtil.encodeUrl(appName));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path;
}
