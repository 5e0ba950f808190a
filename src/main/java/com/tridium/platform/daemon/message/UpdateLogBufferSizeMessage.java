/*
 * Builds the daemon update request that sets an application's log buffer size and log buffer file
 * size, with the name URL-encoded.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

public class UpdateLogBufferSizeMessage
  extends XmlResponseMessage
{
  public UpdateLogBufferSizeMessage(String prefix, String appName, int logBufferSize, int logBufferFileSize, boolean save)
  {
    path = new StringBuffer(prefix);
    path.append("?action=update");
    path.append("&").append(prefix).append("=").append(HttpUtil.encodeUrl(appName));
    path.append("&logbuffersize=").append(logBufferSize);
    path.append("&logbufferfilesize=").append(logBufferFileSize);
    // Sizes are sent as given, with no range checks; save=true is added only when save is set.
    if (save)
      path.append("&save=true");
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path;
}
